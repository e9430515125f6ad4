/*
 * Maps in the same way as ResponseBodyItemsMapper: it passes each response body to
 * FeedUpdater.fetchFeedItemsFor and returns the resulting item stream.
 */
package flipboard.service

import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import flipboard.model.FeedItem
import okhttp3.ResponseBody

internal object ResponseBodyMapper : Function<ResponseBody, ObservableSource<out FeedItem>> {
    override fun apply(responseBody: ResponseBody): ObservableSource<out FeedItem> {
        return FeedUpdater.fetchFeedItemsFor(responseBody)
    }
}
