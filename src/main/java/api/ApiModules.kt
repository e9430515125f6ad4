@file:JvmName("ApiModules")

package api

import android.content.Context
import android.content.SharedPreferences

/** Builds the [ApiFactory] over the app's [ApiService]. */
object ApiServiceModule {
    @JvmStatic
    fun provide(apiService: ApiService): ApiFactory = ApiFactory(apiService)
}

/** Builds the [ApiService] (device ids, screen size). */
object ApiClientModule {
    @JvmStatic
    fun provide(context: Context, apiConfig: ApiConfig, prefs: SharedPreferences, cachePrefs: SharedPreferences): ApiService =
        ApiService(context, prefs)
}

/** Builds the [ApiRequestFactory] over the app's [ApiCache]. */
object ApiCacheModule {
    @JvmStatic
    fun provide(apiCache: ApiCache): ApiRequestFactory = ApiRequestFactory(apiCache)
}

/** Builds the [ApiCache] (languages) over the preferences. */
object ApiInterceptorModule {
    @JvmStatic
    fun provide(prefs: SharedPreferences): ApiCache = ApiCache(prefs)
}

/** Builds the [ApiInterceptor] (User-Agent). */
object ApiRequestModule {
    @JvmStatic
    fun provide(context: Context, apiConfig: ApiConfig): ApiInterceptor = ApiInterceptor(context, apiConfig)
}
