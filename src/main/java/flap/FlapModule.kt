/*
 * Builds the networking for the FLAP service. provideUserInterceptor creates the interceptor that
 * adds user and device ids. provideFlapService stacks that interceptor between two others on a
 * copy of the shared OkHttp client, then builds the Retrofit service on it. The call adapter
 * factories come from the caller, and bodies are decoded with the app's kotlinx serialization
 * Json.
 */
package flap

import api.ApiClient
import api.ApiConfig
import api.ApiFactory
import api.ApiRequestFactory
import app.serialization.json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import user.UserInfoProvider

/**
 * The graph's module of the FLAP client: the interceptor that names the user and the device in
 * each request, and the Retrofit [FlapService] itself.
 */
class FlapModule {

    /**
     * Adds the user's id ("userid", unless the request names one) and the device's ids, and puts
     * the user's id in place of a "{uid}" path segment.
     */
    fun provideUserInterceptor(
        apiConfig: ApiConfig,
        apiFactory: ApiFactory,
        apiRequestFactory: ApiRequestFactory,
        apiClient: ApiClient,
        userInfoProvider: UserInfoProvider
    ): Interceptor = UserInterceptor(apiFactory, userInfoProvider)

    /**
     * FLAP's Retrofit service at the configured base url. Each request passes the common
     * parameters first, then the user's ids, then the request log; bodies are read as JSON.
     */
    fun provideFlapService(
        httpClient: OkHttpClient,
        apiClient: ApiClient,
        logInterceptor: Interceptor,
        userInterceptor: Interceptor,
        commonParametersInterceptor: Interceptor,
        callAdapterFactories: Set<CallAdapter.Factory>
    ): FlapService {
        // newBuilder shares the base client's pool and settings but keeps these interceptors off
        // it; OkHttp runs application interceptors in the order added, so the log interceptor sees
        // the url after the ids were added.
        val client = httpClient.newBuilder()
            .addInterceptor(commonParametersInterceptor)
            .addInterceptor(userInterceptor)
            .addInterceptor(logInterceptor)
            .build()
        // The builder is kept open so the injected call adapter factories can be added before the
        // converter and build.
        val retrofit = Retrofit.Builder()
            .baseUrl(apiClient.baseUrl)
            .client(client)
        // Retrofit asks call adapter factories in the order added, so the set's iteration order
        // decides which one claims a return type.
        callAdapterFactories.forEach { retrofit.addCallAdapterFactory(it) }
        return retrofit
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(FlapService::class.java)
    }

    private class UserInterceptor(
        private val apiFactory: ApiFactory,
        private val userInfoProvider: UserInfoProvider
    ) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request().url
            val url = original.newBuilder()
            val requestUserId = original.queryParameter("userid")
            // The id used for {uid} below is the request's own userid when it has one, else the
            // provider's; with neither, no userid is added.
            val userId = requestUserId ?: userInfoProvider.userId
            if (requestUserId == null && userId != null) {
                url.addQueryParameter("userid", userId)
            }
            // addDeviceIds works on the same url builder, so whatever it adds goes out together
            // with the userid change.
            apiFactory.addDeviceIds(url)
            // Only the first {uid} segment is replaced, and only when a user id is known;
            // otherwise the placeholder stays in the url.
            val uidIndex = original.pathSegments.indexOf("{uid}")
            if (uidIndex >= 0 && userId != null) {
                url.setPathSegment(uidIndex, userId)
            }
            // Only the url is swapped; the method, headers and body of the incoming request carry
            // over.
            return chain.proceed(chain.request().newBuilder().url(url.build()).build())
        }
    }
}
