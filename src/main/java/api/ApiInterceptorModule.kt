/*
 * Each call returns a new ApiCache, which holds no state of its own.
 */
package api

import android.content.SharedPreferences

/**
 * Provides the locales of FLAP requests (binding 19).
 */
object ApiInterceptorModule {
    @JvmStatic
    fun provide(preferences: SharedPreferences): ApiCache = ApiCache()
}
