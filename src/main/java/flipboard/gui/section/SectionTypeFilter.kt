package flipboard.gui.section

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Predicate

/**
 * Keeps only feed-load results that are DoneEvent.
 */
internal object SectionTypeFilter : Predicate<Section.FeedLoadResult> {
    override fun test(it: Section.FeedLoadResult): Boolean {
        return it is Section.FeedLoadResult.DoneEvent
    }
}
