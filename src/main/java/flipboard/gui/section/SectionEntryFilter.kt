package flipboard.gui.section

import io.reactivex.rxjava3.functions.Predicate
import flipboard.service.Section

/**
 * Passes only LoadingEvent results, so other feed load outcomes are dropped.
 */
internal object SectionEntryFilter : Predicate<Section.FeedLoadResult> {
    override fun test(it: Section.FeedLoadResult): Boolean {
        return it is Section.FeedLoadResult.LoadingEvent
    }
}
