package flipboard.gui.section

import cd.h_2
import flipboard.service.Section

/**
 * Passes only LoadingEvent results, so other feed load outcomes are dropped.
 */
internal object SectionEntryFilter : h_2<Section.FeedLoadResult> {
    override fun test(it: Section.FeedLoadResult): Boolean {
        return it is Section.FeedLoadResult.LoadingEvent
    }
}
