/*
 * Maps any Throwable to the item given at construction and ignores the error itself.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Function
import flipboard.model.FeedItem

internal class FallbackItemMapper(private val item: FeedItem) : Function<Throwable, FeedItem> {
    override fun apply(it: Throwable): FeedItem {
        return item
    }
}
