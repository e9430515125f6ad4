/*
 * Constructs a new ApiResultCallAdapterFactory on every call, so each caller gets its own and no
 * instance is shared.
 */
package config

import flap.results.ApiResult
import flap.results.ApiResultCallAdapterFactory
import retrofit2.CallAdapter

/**
 * Provides the call adapter of FLAP's Retrofit service (the one entry of the graph's set): it
 * turns each call into an [ApiResult] instead of throwing.
 */
object LoaderProvider {
    @JvmStatic
    fun provide(): CallAdapter.Factory = ApiResultCallAdapterFactory()
}
