package flipboard.service

import Zc.l_2
import Zc.o_2
import cd.f_2
import flipboard.model.FeedItem

/**
 * Disco-mod items are expanded through a social-feed fetch; any other item is emitted as-is.
 */
internal object FeedItemObservableMapper : f_2<FeedItem, o_2<out FeedItem>> {
    override fun apply(item: FeedItem): o_2<out FeedItem> {
        if (item.isDiscoMod) {
            return FeedUpdater.fetchSocialFeedItemsFor(item)
        }
        return l_2.Z(item)
    }
}
