/*
 * Each call builds a new ApiService from the context and the preferences argument, so callers that
 * need one shared instance must keep it themselves.
 */
package api

import android.content.Context
import android.content.SharedPreferences

/**
 * Provides the device identity of FLAP requests (binding 16) on the app's preferences, where the
 * device ids are kept.
 */
object ApiClientModule {
    @JvmStatic
    fun provide(
        context: Context,
        apiConfig: ApiConfig,
        preferences: SharedPreferences,
        cachePreferences: SharedPreferences
    ): ApiService = ApiService(context, preferences)
}
