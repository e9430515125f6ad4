package flipboard.service

import Zc.o_2
import cd.f_2
import flipboard.model.FeedItem
import okhttp3.ResponseBody

/**
 * Same mapping as ResponseBodyMapper: a response body becomes a stream of its feed items.
 */
internal object ResponseBodyItemsMapper : f_2<ResponseBody, o_2<out FeedItem>> {
    override fun apply(responseBody: ResponseBody): o_2<out FeedItem> {
        return FeedUpdater.fetchFeedItemsFor(responseBody)
    }
}
