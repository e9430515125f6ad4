package flipboard.service

import cd.f_2
import flipboard.model.FeedItem

/**
 * Error fallback that ignores the throwable and returns the given item.
 */
internal class FallbackItemMapper(private val item: FeedItem) : f_2<Throwable, FeedItem> {
    override fun apply(it: Throwable): FeedItem {
        return item
    }
}
