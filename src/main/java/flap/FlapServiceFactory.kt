/*
 * A static entry point for obtaining the service. It passes its arguments straight to
 * FlapModule.provideFlapService, so each call builds a new OkHttp client copy and a new Retrofit
 * instance, with the three interceptors in that method's order.
 */
package flap

import api.ApiClient
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.CallAdapter

/**
 * Provides FlapModule's [FlapService]; the root component builds a new one on each request for
 * it (flapService()).
 */
object FlapServiceFactory {
    @JvmStatic
    fun provide(
        module: FlapModule,
        httpClient: OkHttpClient,
        apiClient: ApiClient,
        logInterceptor: Interceptor,
        userInterceptor: Interceptor,
        commonParametersInterceptor: Interceptor,
        callAdapterFactories: Set<CallAdapter.Factory>
    ): FlapService = module.provideFlapService(
        httpClient, apiClient, logInterceptor, userInterceptor, commonParametersInterceptor, callAdapterFactories
    )
}
