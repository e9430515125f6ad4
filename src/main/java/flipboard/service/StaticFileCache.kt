/*
 * Keeps one on-disk copy per StaticFileInfo of a server static file, named by a hash of filename,
 * language, region and content service version. load() re-derives that name. When connected and
 * the copy is missing or expired, it downloads through fetchRemote(); otherwise it serves the
 * cached or bundled bytes. Downloads send the stored ETag and Last-Modified values, write to a
 * temp file that is renamed into place, and fall back to existing copies on any error. A fresh
 * download yields NoRefetchFileResult, revalidated or stale copies yield RefetchableFile, and
 * ForcedRefreshCache means no bytes exist at all.
 */
package flipboard.service

import io.reactivex.rxjava3.core.Observable
import androidx.core.content.edit
import flipboard.util.AppLog
import app.di.LocaleOverrideManager
import okio.sink
import flipboard.util.TimeUtil
import app.math.IdentifierHasher
import toolkit.toSingleResult
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.max

class StaticFileCache(private val staticFileInfo: StaticFileInfo) {

    /**
     * The filename suffix gives each StaticFileInfo its own stored validators and cache key.
     */
    private val etagKey: String
    private val lastModifiedKey: String
    private val cacheKeyPrefKey: String

    @Suppress("ObjectPropertyName")
    companion object {
        private val log = AppLog.createLog("static", false)
        /**
         * Instances are memoized per enum constant, and entries are never removed.
         */
        private val instances = mutableMapOf<StaticFileInfo, StaticFileCache>()

        fun getOrCreate(staticFileInfo: StaticFileInfo): StaticFileCache {
            return instances[staticFileInfo] ?: run {
                val instance = StaticFileCache(staticFileInfo)
                instances[staticFileInfo] = instance
                instance
            }
        }
    }

    init {
        etagKey = "ETag-${staticFileInfo.filename}"
        lastModifiedKey = "LastModified-${staticFileInfo.filename}"
        cacheKeyPrefKey = "CacheKey-${staticFileInfo.filename}"

        // This must run after the three keys are assigned, because setupCacheFile removes
        // preferences stored under them when the cache key has changed.
        setupCacheFile()
    }

    /**
     * Set by setupCacheFile, which runs on construction and again on every load.
     */
    private lateinit var cacheKey: String
    private lateinit var cacheFile: File

    /**
     * The content guide takes its language and locale from ContentGuideRepository, while other
     * files follow the device locale and the override tag.
     */
    private val language: String
        get() = if (staticFileInfo == StaticFileInfo.CONTENT_GUIDE) {
            ContentGuideRepository.getContentGuideLanguage()
        } else {
            Locale.getDefault().language
        }

    private val region: String
        get() = if (staticFileInfo == StaticFileInfo.CONTENT_GUIDE) {
            ContentGuideRepository.getContentGuideLocale()
        } else {
            LocaleOverrideManager.currentLocaleTag
        }

    private fun fetchRemote(): Observable<FileDownloadResult> {
        // Both are saved after a 200 download and are null before the first one or after a cache
        // key change.
        val etag = getSettingsPreferences().getString(etagKey, null)
        val lastModified = getSettingsPreferences().getString(lastModifiedKey, null)
        return AppManager.getInstance()
            .getContentService()
            .getStaticFiles()
            .downloadStaticFile(
                filename = staticFileInfo.filename,
                etag = etag,
                lastModified = lastModified,
                language = language,
                region = region,
                extraParams = staticFileInfo.extraParams
            )
            .toSingleResult()
            .map<FileDownloadResult> { response ->
                val headers = response.headers()
                // A response that lacks both server headers, such as a network login page, becomes
                // an error, so onErrorReturn serves a local copy instead of storing the page.
                if (!headers.names().contains("X-Flipboard-Server")
                    && !headers.names().contains("x-amz-meta-flipboard")
                ) {
                    throw IllegalStateException("Response does not have Brightpage headers, must have been captured by a login screen on the network")
                }
                val body = response.body()
                // The body is closed on every branch, including the ones that throw.
                body.use {
                    when (response.code()) {
                        200 -> {
                            // The body is written fully to a sibling temp file before the existing
                            // cacheFile is touched, so a failed read leaves the old copy in place.
                            val cacheTempFile = File("$cacheFile.temp")
                            cacheTempFile.sink().use {
                                (body ?: error("Response body is null")).source().readAll(it)
                            }
                            if (cacheFile.exists()) {
                                cacheFile.delete()
                            }
                            if (!cacheTempFile.renameTo(cacheFile)) {
                                throw IOException("Couldn't rename $cacheTempFile to $cacheFile")
                            }
                            // A missing header clears its old value, so the previous file's
                            // validator is never sent for these bytes. Storing cacheKey lets a
                            // later setupCacheFile find and delete this file.
                            getSettingsPreferences().edit {
                                headers["Etag"]?.let { putString(etagKey, it) } ?: remove(etagKey)
                                headers["Last-Modified"]?.let { putString(lastModifiedKey, it) }
                                    ?: remove(lastModifiedKey)
                                putString(cacheKeyPrefKey, cacheKey)
                            }
                            log.d { "[${staticFileInfo.filename}] File fetched" }
                            NoRefetchFileResult(readCachedBytes())
                        }

                        304 -> {
                            log.d { "[${staticFileInfo.filename}] File fetched, but not modified" }
                            // Touching the modification time restarts the expiry window that
                            // isCacheExpired measures, so a 304 postpones the next request.
                            cacheFile.setLastModified(System.currentTimeMillis())
                            RefetchableFile(readCachedBytes(), false)
                        }

                        418 -> {
                            // A blank or absent reason falls back to the maintenance text, and
                            // like every thrown error it ends in onErrorReturn.
                            throw IOException(headers["X-Flipboard-Reason"].let {
                                if (it.isNullOrBlank()) {
                                    "Service down for maintenance"
                                } else {
                                    it
                                }
                            })
                        }

                        else -> throw IOException("Unexpected HTTP response")
                    }
                }
            }
            .onErrorReturn { t: Throwable ->
                if (cacheFile.exists() || staticFileInfo.bundledAssetPath != null) {
                    // Header-check failures, I/O errors and unexpected codes all arrive here, and
                    // the false flag passed on a 304 becomes true on this path.
                    log.d(t) { "[${staticFileInfo.filename}] Failed to fetch file, using ${if (cacheFile.exists()) "old cached" else "bundled"} copy" }
                    RefetchableFile(readCachedBytes(), true)
                } else {
                    log.d(t) { "[${staticFileInfo.filename}] Failed to fetch file, with no other copies available :(" }
                    ForcedRefreshCache()
                }
            }
    }

    /**
     * Return true if the file in the cache is too old. The refresh duration comes from the config, or is 1 hour
     * when the config has none; on metered networks it is at least 24 hours.
     */
    private fun isCacheExpired(): Boolean {
        // Example: a config value that converts to 7,200,000 ms (2 hours) stays 2 hours on
        // unmetered networks but becomes 24 hours when metered. A zero or negative value means 1
        // hour.
        var cacheExpireDuration: Long =
            if (ConfigManager.getConfig().refetchSectionsAndConfigJSONBackgroundDuration > 0L) {
                TimeUtil.toMillis(ConfigManager.getConfig().refetchSectionsAndConfigJSONBackgroundDuration)
            } else {
                60 * 60 * 1000L
            }
        // Use a 24 hours duration for metered connections
        if (AppManager.getInstance().getNetworkManager().isMetered) {
            cacheExpireDuration = max(cacheExpireDuration, 24 * 60 * 60 * 1000L)
        }
        val currentTimeMillis = System.currentTimeMillis()
        // An age exactly equal to the duration already counts as expired.
        return currentTimeMillis - cacheFile.lastModified() >= cacheExpireDuration
    }

    /**
     * Prefers the downloaded file, then the bundled asset, and returns null when neither exists or
     * reading fails.
     */
    private fun readCachedBytes(): ByteArray? = try {
        val stream = when {
            cacheFile.exists() -> cacheFile.inputStream()
            staticFileInfo.bundledAssetPath != null -> AppManager.getInstance().getAssets().open(staticFileInfo.bundledAssetPath)
            else -> null
        } ?: return null
        // The buffer is sized from available() and readFully fills exactly that many bytes.
        // Running short throws EOFException, an IOException caught below, which gives null.
        val bytes = ByteArray(stream.available())
        stream.use {
            DataInputStream(it).readFully(bytes)
        }
        bytes
    } catch (e: IOException) {
        log.d(e) {
            "[${staticFileInfo.filename}] Failed to load ${if (cacheFile.exists()) "cached" else "bundled"} file"
        }
        null
    }

    private fun setupCacheFile() {
        log.d {
            "[${staticFileInfo.filename}] setting up cache file for lang=$language, locale=$region, version=${AppManager.getInstance().getContentService().version}"
        }
        // A change in any of the four parts yields a new hash and so a new file name.
        cacheKey =
            IdentifierHasher.hash("${staticFileInfo.filename}-$language-$region-${AppManager.getInstance().getContentService().version}")
        cacheFile = File(AppManager.getInstance().getSharedDir(), cacheKey)
        val oldCacheKey = getSettingsPreferences().getString(cacheKeyPrefKey, null)
        // A null stored key on first run, or an unchanged key, keeps everything. A different key
        // drops the old file and its validators, so they are not reused for the new name.
        if (oldCacheKey != null && oldCacheKey != cacheKey) {
            log.d { "[${staticFileInfo.filename}] Old cache file found, deleting..." }
            getSettingsPreferences().edit {
                remove(etagKey)
                remove(lastModifiedKey)
                remove(cacheKeyPrefKey)
            }
            File(AppManager.getInstance().getSharedDir(), oldCacheKey).delete()
        }
    }

    fun load(): Observable<out FileDownloadResult> {
        // Re-deriving here means locale or version changes since construction switch files before
        // the expiry check.
        setupCacheFile()
        val connected = AppManager.getInstance().getNetworkManager().isConnected
        if (connected) {
            // download a fresh copy from the server
            if (!cacheFile.exists() || isCacheExpired()) {
                return fetchRemote()
            }
        }

        // fall back to the cached or bundled copy, which might be out of date
        if (!cacheFile.exists() && staticFileInfo.bundledAssetPath == null) {
            log.d { "[${staticFileInfo.filename}] No network and no copies available :(" }
            return Observable.just(ForcedRefreshCache())
        }

        log.d { "[${staticFileInfo.filename}] Using ${if (cacheFile.exists()) "cached" else "bundled"} copy (network available = ${AppManager.getInstance().getNetworkManager().isConnected}, cache file exists = ${cacheFile.exists()}, cache file expired = ${isCacheExpired()}, bundled file exists = ${staticFileInfo.bundledAssetPath != null})" }
        return Observable.just(RefetchableFile(readCachedBytes(), true))
    }
}
