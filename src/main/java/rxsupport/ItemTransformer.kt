package rxsupport

import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

/**
 * Turns the items of a section into the stories a reader sees in it: section covers and ads are
 * dropped, everything else (posts, images, videos, albums, groups) passes.
 */
class ItemTransformer : Function<FeedItem, Observable<FeedItem>> {
    override fun apply(item: FeedItem): Observable<FeedItem> =
        if (item.isSectionCover || item.isVideoAd || item.isNativeAd || item.isMraidAd) Observable.empty() else Observable.just(item)
}
