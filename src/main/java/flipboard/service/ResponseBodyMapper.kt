package flipboard.service

import Zc.o_2
import cd.f_2
import flipboard.model.FeedItem
import okhttp3.ResponseBody

/**
 * Turns a response body into a stream of the feed items parsed from it.
 */
internal object ResponseBodyMapper : f_2<ResponseBody, o_2<out FeedItem>> {
    override fun apply(responseBody: ResponseBody): o_2<out FeedItem> {
        return FeedUpdater.fetchFeedItemsFor(responseBody)
    }
}
