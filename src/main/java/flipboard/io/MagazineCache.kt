/*
 * Stores, per magazine key, the time it was last updated in a disk-backed cache under the app's
 * cache directory, and reads it back as 0 when none was recorded.
 */
package flipboard.io

import cache.CacheStore
import flipboard.io.DiskCache
import flipboard.json.JsonFileStore
import flipboard.service.FlipboardManager
import java.io.File

object MagazineCache {
    /**
     * Built on first use, so FlipboardManager.instance must already have a context when either
     * method is first called.
     */
    private val cache by lazy { createCache() }

    @JvmStatic
    fun recordUpdate(magazineTarget: String) {
        cache.put(magazineTarget, System.currentTimeMillis())
    }

    private fun createCache(): CacheStore {
        return CacheStore(DiskCache(File(FlipboardManager.instance.context.cacheDir, "user-cache").apply { mkdir() }, JsonFileStore()))
    }

    fun getLastUpdated(magazineTarget: String): Long {
        return cache.get(magazineTarget, Long::class.java) ?: 0L
    }
}
