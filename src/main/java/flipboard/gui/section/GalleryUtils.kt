package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.FeedItemCustomizer

// Utility functions for fiddling with Gallery items.

/**
 * Given a `FeedItem`, get a key identifying the gallery we're part of, if any.
 * `null` means we are not part of a gallery.
 */
fun getGalleryKey(item: FeedItem): String? {
    // galleryId wins over galleryTitle; the key is null only when both are missing.
    val irh = item.customizer?.customizations?.itemRenderHints
    return if (irh?.galleryId != null) {
        irh.galleryId
    } else {
        item.customizer?.customizations?.itemRenderHints?.galleryTitle
    }
}

/**
 * Group [FeedItem]s from identical galleries under a new top-level [FeedItem] of type "album".
 */
fun collapseGalleries(item: FeedItem) {
    val newGroup: MutableList<FeedItem> = mutableListOf()
    // Holds the gallery keys already turned into an album, so each gallery becomes one album.
    val seen: MutableList<String?> = mutableListOf()
    item.items?.let { original ->
        for (oldItem in original) {
            val key: String? = getGalleryKey(oldItem)
            if (!seen.contains(key)) {
                // A null key or a non-image item stays as it is; duplicate keys among these are
                // harmless because null is never added to seen.
                if (!oldItem.isImage || key == null) {
                    // Not part of any gallery.
                    newGroup.add(oldItem)
                } else {
                    // Add a new dummy "album" item...
                    val album = FeedItem("album")
                    album.adHolder = item.adHolder
                    // ... and add all items from the gallery to it
                    val sharedKey = key
                    // Takes image items from the whole original list, including ones that come
                    // after this point, so the album is complete the first time its key appears.
                    album.items = original.filter { it.isImage && getGalleryKey(it) == sharedKey }
                    album.items?.forEach { albumItem ->
                        // associate each item with the grid layout for each box within the gallery.
                        albumItem.customizer?.customizations?.itemRenderHints?.let {
                            // Keeps only the layout entry at this item's box index, so a layout of
                            // 4 with index 2 becomes a one-entry list; a missing index leaves it
                            // empty.
                            it.galleryLayout = it.galleryLayout?.withIndex()?.filter { c -> c.index == it.galleryLayoutBoxIndex }?.map { i -> i.value }
                        }
                        albumItem.adHolder = item.adHolder
                    }
                    // Mark this "album" as having been seen
                    seen.add(key)
                    // Add the album to the new list of top-level items
                    newGroup.add(album)
                }
            }
            // Videos without a customizer video URL get their H264 URL as the customizer URL
            if (oldItem.isVideo && oldItem.customizerVideoUrl == null) {
                // This runs for every video, even ones already added to an album or skipped
                // because their key was seen.
                if (oldItem.customizer == null) {
                    oldItem.customizer = FeedItemCustomizer(oldItem.h264URL, null, null)
                } else {
                    oldItem.customizer?.url = oldItem.h264URL
                }
            }
        }
    }
    // The items are replaced in place; with null items the list becomes empty.
    item.items = newGroup
}
