package flap

import api.ApiClient
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.CallAdapter

/** The [FlapService] of [FlapModule]. */
object FlapServiceFactory {
    @JvmStatic
    fun provide(
        module: FlapModule,
        httpClient: OkHttpClient,
        apiClient: ApiClient,
        requestLogInterceptor: Interceptor,
        userInterceptor: Interceptor,
        commonParamsInterceptor: Interceptor,
        callAdapterFactories: Set<CallAdapter.Factory>,
    ): FlapService = module.provideFlapService(httpClient, apiClient, requestLogInterceptor, userInterceptor, commonParamsInterceptor, callAdapterFactories)
}
