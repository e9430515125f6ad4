/*
 * Holds no state: fetch forwards to StaticFileCache.getOrCreate, and getLog looks up the "static"
 * log on each call.
 */
package flipboard.service

import flipboard.util.FlipLog

/**
 * The static file caches ([StaticFileCache.getOrCreate]) under the name the content guide code
 * uses, with the "static" log they write to.
 */
object ContentGuideFetcher {
    fun fetch(staticFileInfo: StaticFileInfo): StaticFileCache = StaticFileCache.getOrCreate(staticFileInfo)

    fun getLog(): FlipLog = FlipLog.getLog("static")
}
