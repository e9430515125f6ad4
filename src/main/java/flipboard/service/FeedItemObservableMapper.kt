/*
 * FlatMap step: items flagged isDiscoMod are expanded through FeedUpdater's social fetch, and
 * every other item passes through as a one-item stream.
 */
package flipboard.service

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import flipboard.model.FeedItem

internal object FeedItemObservableMapper : Function<FeedItem, ObservableSource<out FeedItem>> {
    override fun apply(item: FeedItem): ObservableSource<out FeedItem> {
        if (item.isDiscoMod) {
            return FeedUpdater.fetchSocialFeedItemsFor(item)
        }
        return Observable.just(item)
    }
}
