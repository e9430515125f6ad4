package flipboard.io

import io.reactivex.rxjava3.core.Observable
import app.math.DisplayUtils
import app.math.RxUtils
import flipboard.io.DiskCache
import com.google.gson.reflect.TypeToken
import flipboard.json.JsonFileStore
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.AppManager
import flipboard.service.ConfigManager
import flipboard.service.Section
import java.io.File

/**
 * Keeps section items, sidebars and metadata in three disk caches, each keyed by the section's
 * remoteId.
 */
object ItemCache {
    private val itemDiskCache = lazy(::createItemCache)
    private val sidebarDiskCache = lazy(::createSidebarCache)
    private val metaDiskCache = lazy(::createMetaCache)

    /**
     * Clear a `Section`'s cached items, sidebar and metadata.
     *
     * @param section the `Section` to clear
     */
    @JvmStatic
    fun clearSection(section: Section?) {
        logCacheEvent("ItemCache:clear")
        if (section != null) {
            // A null section is ignored, but the clear event is still logged.
            itemDiskCache.value.remove(section.remoteId)
            sidebarDiskCache.value.remove(section.remoteId)
            metaDiskCache.value.remove(section.remoteId)
        }
    }

    /**
     * Clear all cached sections and metadata
     */
    @JvmStatic
    fun clearAll() {
        itemDiskCache.value.clear()
        sidebarDiskCache.value.clear()
        metaDiskCache.value.clear()
    }

    private val itemCache: DiskCache
        get() = itemDiskCache.value
    private val metaCache: DiskCache
        get() = metaDiskCache.value
    private val sidebarCache: DiskCache
        get() = sidebarDiskCache.value

    private fun createItemCache(): DiskCache {
        val cacheDir = File(AppManager.instance.context.cacheDir, "item-cache")
        // mkdir only creates the last level, so it relies on cacheDir already existing.
        cacheDir.mkdir()
        return DiskCache(cacheDir, JsonFileStore())
    }

    private fun createMetaCache(): DiskCache {
        val cacheDir = File(AppManager.instance.context.cacheDir, "meta-cache")
        cacheDir.mkdir()
        return DiskCache(cacheDir, JsonFileStore())
    }

    /**
     * Read items for a `Section` from the on-disk cache.
     *
     * @param section the `Section` object to fetch for
     * @return if available, return a list of items; otherwise return an empty list
     */
    @JvmStatic
    fun readItems(section: Section?): List<FeedItem> {
        if (section == null) {
            // A new mutable list is returned for a null section.
            return ArrayList()
        }
        return readItemsFromDisk(section.remoteId)
    }

    /**
     * Attempt to read `FeedItem`s associated with a `Section`'s remoteId from the on-disk cache.
     *
     * @param sectionId the section remoteId to fetch
     * @return if available, return a non-null list of items; otherwise return an empty list
     */
    @JvmStatic
    fun readItemsFromDisk(sectionId: String?): List<FeedItem> {
        logCacheEvent("ItemCache:readItemsFromDisk")
        var items = sectionId?.let {
            itemCache.getByType<ArrayList<FeedItem>>(it, object : TypeToken<ArrayList<FeedItem>>() {})
        }
        // A missing entry or a null id gives an empty list.
        return items ?: emptyList()
    }

    /**
     * Emits the cached items of [section].
     */
    @JvmStatic
    fun observeItems(section: Section): Observable<List<FeedItem>> {
        // Runs on the IO scheduler with no observeOn, so results arrive off the main thread,
        // unlike observeSidebar.
        return RxUtils.subscribeOnIo(Observable.just(section))
                .map { readItems(it) }
    }

    /**
     * Emits the cached sidebar groups of [section].
     */
    @JvmStatic
    fun observeSidebar(section: Section): Observable<List<SidebarGroup>> {
        return RxUtils.observeOnMain(RxUtils.subscribeOnIo(Observable.just(section.remoteId)
                .map { sectionRemoteId: String ->
                    sidebarCache.getByType<ArrayList<SidebarGroup>>(sectionRemoteId, object : TypeToken<ArrayList<SidebarGroup>>() {})
                            ?: emptyList()
                }))
    }

    /**
     * Save items for a `Section` to the cache file.
     *
     * @param section the `Section` to save to cache file
     */
    @JvmStatic
    fun saveItems(section: Section?, limitSavedItemCount: Boolean) {
        logCacheEvent("ItemCache:saveItemsToDisk")
        if (section != null) {
            var items: List<FeedItem> = section.items
            // An empty section doesn't overwrite the cached items, so older items stay on disk.
            if (items.isNotEmpty()) {

                // Don't save more items than the allowed maximum.
                val maxSize = ConfigManager.getConfig().maxSavedItemCount
                if (limitSavedItemCount) {
                    var itemCount = 0
                    // Stops at the first item that would push the count past the limit. A group
                    // counts as its number of children. With a limit of 10, items [1, group of 5,
                    // 1, group of 4] keep the first three (total 7), because adding the last group
                    // makes 11.
                    items = items.takeWhile { item: FeedItem ->
                        val isGroup = item.isGroup
                        // A group whose children are null counts as one item.
                        var countToAdd = 1
                        if (isGroup) {
                            val group = item.items
                            if (group != null) {
                                countToAdd = group.size
                            }
                        }
                        itemCount += countToAdd
                        itemCount <= maxSize
                    }


                }
                itemCache.put(section.remoteId, items)
            }
        }
    }

    /**
     * Save metadata for a `Section` to the cache file.
     *
     * @param section the `Section` to save metadata
     */
    @JvmStatic
    fun saveMeta(section: Section?) {
        logCacheEvent("ItemCache:saveMetaToDisk")
        if (section != null) {
            metaCache.put(section.remoteId, section.meta)
        }
    }

    @JvmStatic
    fun saveSidebar(section: Section?) {
        logCacheEvent("ItemCache:saveSidebarToDisk")
        if (section != null) {
            sidebarCache.put(section.remoteId, section.sidebarGroupList)
        }
    }

    private fun createSidebarCache(): DiskCache {
        val cacheDir = File(AppManager.instance.context.cacheDir, "sidebar-cache")
        cacheDir.mkdir()
        return DiskCache(cacheDir, JsonFileStore())
    }


    private fun logCacheEvent(from: String) {
        try {
            DisplayUtils.mark(from)
        } catch (ignored: Exception) {
        }
    }


    /**
     * Fetch the Section.Meta object from the local cache.
     */
    fun getMeta(section: Section): Section.Meta? {
        // Returns null when nothing is cached for the section.
        return metaCache.getByClass<Section.Meta>(section.remoteId, Section.Meta::class.java)
    }
}
