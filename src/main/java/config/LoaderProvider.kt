package config

import flap.results.ApiResultCallAdapterFactory
import retrofit2.CallAdapter

/** The call adapter of the content server's suspend API: results come back as ApiResult. */
object LoaderProvider {
    @JvmStatic
    fun provide(): CallAdapter.Factory = ApiResultCallAdapterFactory()
}
