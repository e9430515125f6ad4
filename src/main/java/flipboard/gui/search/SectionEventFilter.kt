/*
 * RxJava predicate that passes only reset, item-added, done and error feed load results, the kinds
 * SectionEventConsumer acts on, and drops every other FeedLoadResult.
 */
package flipboard.gui.search

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Predicate

internal object SectionEventFilter : Predicate<Section.FeedLoadResult> {
    override fun test(result: Section.FeedLoadResult): Boolean {
        return isSupportedEvent(result)
    }

    private fun isSupportedEvent(result: Section.FeedLoadResult): Boolean {
        return result is Section.FeedLoadResult.SectionReset ||
                result is Section.FeedLoadResult.ItemAdded ||
                result is Section.FeedLoadResult.DoneEvent ||
                result is Section.FeedLoadResult.ErrorEvent
    }
}
