/*
 * Keeps up to 200 feed items in an in-memory LRU cache, and the least recently used entry is
 * evicted first. Keys join the section id and item id, and optionally the item's social id, with
 * "|". Each key form must be read back with its matching getter.
 */
package flipboard.service

import android.util.LruCache
import flipboard.model.FeedItem

internal object FeedItemCache {
    private val cache = LruCache<String, FeedItem>(200)

    private fun buildKey(sectionId: String?, itemId: String): String {
        val array = arrayOf(sectionId, itemId)
        // A null section id becomes the text "null", e.g. (null, "a1") gives "null|a1".
        return listOf(*array).joinToString("|")
    }

    private fun buildKeyWithSocialId(sectionId: String?, itemId: String, itemSocialId: String?): String {
        val array = arrayOf(sectionId, itemId, itemSocialId)
        // A null social id likewise gives "s|a1|null".
        return listOf(*array).joinToString("|")
    }

    fun getItem(sectionId: String?, itemId: String): FeedItem? {
        return cache[buildKey(sectionId, itemId)]
    }

    fun getItemWithSocialId(sectionId: String?, itemId: String, itemSocialId: String?): FeedItem? {
        return cache[buildKeyWithSocialId(sectionId, itemId, itemSocialId)]
    }

    fun putItem(sectionId: String?, item: FeedItem) {
        // Items without an id are not cached.
        val id = item.id ?: return
        cache.put(buildKey(sectionId, id), item)
    }

    fun putItemWithSocialId(sectionId: String?, item: FeedItem) {
        val id = item.id ?: return
        // Stored under the three-part key, so getItem will not find it; only getItemWithSocialId
        // will.
        cache.put(buildKeyWithSocialId(sectionId, id, item.flipboardSocialId), item)
    }

    @JvmStatic
    fun putItemInSection(section: Section?, item: FeedItem) {
        putItem(section?.sectionId, item)
    }

    fun size(): Int {
        // snapshot copies every entry, so counting costs a full copy of the map.
        return cache.snapshot().size
    }
}
