/*
 * Warms the image caches for feed items keyed by id: prefetch takes the map that
 * PrefetchItems.mapById builds and starts one image load for each id this instance has not seen
 * yet.
 */
package flipboard.service

import android.content.Context
import flipboard.model.FeedItem
import flipboard.util.ImageLoader
import java.util.Collections

/**
 * Loads the images of upcoming feed items into the image caches before they are shown, so that
 * scrolling to them does not wait on the network. Each item id is fetched once per run of the app.
 */
class ItemPrefetcher(private val context: Context) {

    private val fetchedIds: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** Starts loading the image of each item of [items] (see [PrefetchItems.mapById]) not fetched yet. */
    fun prefetch(items: Map<String, FeedItem>) {
        for ((id, item) in items) {
            // add is true only for an id not yet in the set, so the check and the insert are one
            // step and a repeated id is skipped.
            if (fetchedIds.add(id)) {
                ImageLoader.with(context).load(item.availableImage).prefetch()
            }
        }
    }
}
