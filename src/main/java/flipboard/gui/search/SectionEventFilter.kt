package flipboard.gui.search

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Predicate

/**
 * Lets through only the reset, item, done and error events that SectionEventConsumer handles. All
 * other results are dropped.
 */
internal object SectionEventFilter : Predicate<Section.FeedLoadResult> {
    override fun test(it: Section.FeedLoadResult): Boolean {
        return isSupportedEvent(it)
    }

    private fun isSupportedEvent(it: Section.FeedLoadResult): Boolean {
        return it is Section.FeedLoadResult.SectionReset ||
                it is Section.FeedLoadResult.ItemAdded ||
                it is Section.FeedLoadResult.DoneEvent ||
                it is Section.FeedLoadResult.ErrorEvent
    }
}
