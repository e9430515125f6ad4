/*
 * Stateless predicate that passes only loading events from section feed load results and filters
 * out every other result subtype.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Predicate
import flipboard.service.Section

internal object SectionEntryFilter : Predicate<Section.FeedLoadResult> {
    override fun test(result: Section.FeedLoadResult): Boolean {
        return result is Section.FeedLoadResult.LoadingEvent
    }
}
