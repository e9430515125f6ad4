/*
 * FlatMap step that turns a raw HTTP response body into a stream of feed items via
 * FeedUpdater.fetchFeedItemsFor.
 */
package flipboard.service

import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import flipboard.model.FeedItem
import okhttp3.ResponseBody

internal object ResponseBodyItemsMapper : Function<ResponseBody, ObservableSource<out FeedItem>> {
    override fun apply(responseBody: ResponseBody): ObservableSource<out FeedItem> {
        return FeedUpdater.fetchFeedItemsFor(responseBody)
    }
}
