/*
 * Builds the prefetch map for ItemPrefetcher: it walks the items in order, optionally one level
 * into each item's children, and keeps the first item seen per id when that item has a valid
 * image.
 */
package flipboard.service

import flipboard.model.FeedItem

/**
 * Picks, from the items about to come on screen, the ones whose images are worth loading ahead of
 * time, keyed by item id so that an item met twice (a page that is bound again) counts once.
 */
object PrefetchItems {

    /**
     * The items that have an id and an image, by id, in feed order. [includeChildren] also takes the
     * items inside groups; nothing is picked when the section has prefetching off ([enabled]).
     */
    @JvmStatic
    fun mapById(items: List<FeedItem>, includeChildren: Boolean, enabled: Boolean): Map<String, FeedItem> {
        // A LinkedHashMap keeps insertion order, so ItemPrefetcher walks the picked items in feed
        // order.
        val picked = LinkedHashMap<String, FeedItem>()
        if (!enabled) {
            return picked
        }
        for (item in items) {
            add(picked, item)
            if (includeChildren) {
                item.items?.forEach { add(picked, it) }
            }
        }
        return picked
    }

    private fun add(picked: MutableMap<String, FeedItem>, item: FeedItem) {
        val id = item.getIdString() ?: return
        if (item.availableImage?.isValid == true) {
            // putIfAbsent keeps the first item for an id: a parent with id A followed by a child
            // with id A leaves the parent's entry.
            picked.putIfAbsent(id, item)
        }
    }
}
