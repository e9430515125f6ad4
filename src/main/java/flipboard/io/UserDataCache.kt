package flipboard.io

import cache.CacheStore
import flipboard.io.DiskCache
import flipboard.json.JsonFileStore
import flipboard.service.FlipboardManager
import java.io.File

/**
 * Returns a cache to be used for storing user data so it's persisted between restarts.
 */
fun getUserDataCache(): CacheStore = resolveCache()

/**
 * Default lazy is synchronized, so concurrent callers share one cache instance.
 */
private val userDataCacheLazy = lazy { createCache() }
private fun resolveCache(): CacheStore {
    return userDataCacheLazy.value
}

private fun createCache(): CacheStore {
    val dir = File(FlipboardManager.getInstance().context.filesDir, "user-data-cache")
    // Ignores mkdir's result; an existing directory is reused across restarts.
    dir.mkdir()
    return CacheStore(DiskCache(dir, JsonFileStore()))
}

/** [getUserDataCache] for callers that name the file's object. */
object UserDataCache {
    @JvmStatic
    fun getUserDataCache(): CacheStore = resolveCache()
}
