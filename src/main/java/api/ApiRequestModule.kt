/*
 * Each call builds a new ApiInterceptor from the context and the app config.
 */
package api

import android.content.Context

/**
 * Provides the User-Agent of FLAP requests (binding 21).
 */
object ApiRequestModule {
    @JvmStatic
    fun provide(context: Context, apiConfig: ApiConfig): ApiInterceptor = ApiInterceptor(context, apiConfig)
}
