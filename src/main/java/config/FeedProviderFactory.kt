/*
 * Builds an OkHttp interceptor that adds query parameters and a User-Agent to each outgoing
 * request before passing it on. provide hands its dependencies to the private interceptor, which
 * keeps no mutable state between requests.
 */
package config

import api.ApiConfig
import api.ApiFactory
import api.ApiInterceptor
import api.ApiRequestFactory
import okhttp3.Interceptor
import okhttp3.Response
import user.UserInfoProvider

/**
 * Provides the interceptor that adds the common parameters to every FLAP request: the app's id
 * ("ver"), the device ("device"), the locales, the screen size, the app's name ("app"), and the
 * User-Agent header.
 */
object FeedProviderFactory {
    @JvmStatic
    fun provide(
        apiConfig: ApiConfig,
        apiRequestFactory: ApiRequestFactory,
        apiFactory: ApiFactory,
        apiInterceptor: ApiInterceptor,
        userInfoProvider: UserInfoProvider
    ): Interceptor = CommonParametersInterceptor(apiConfig, apiRequestFactory, apiFactory, apiInterceptor)

    private class CommonParametersInterceptor(
        private val apiConfig: ApiConfig,
        private val apiRequestFactory: ApiRequestFactory,
        private val apiFactory: ApiFactory,
        private val apiInterceptor: ApiInterceptor
    ) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request().url
            // New parameters are appended after those already in the URL: for ?a=1 the result
            // starts ?a=1&ver=…&device=…, then locales, screensize and app follow.
            val url = original.newBuilder()
                .addQueryParameter("ver", apiConfig.appVersion)
                .addQueryParameter("device", apiConfig.deviceInfo)
            // addLocales is given both the untouched URL and the builder being filled.
            apiRequestFactory.addLocales(original, url)
            url.addQueryParameter("screensize", apiFactory.screenSize)
                .addQueryParameter("app", apiConfig.appName)
            // The request is rebuilt from the chain's own, keeping its method, headers and body,
            // with only the URL swapped; the result of addUserAgent is built just before
            // proceeding.
            val request = apiInterceptor.addUserAgent(chain.request().newBuilder().url(url.build()))
            return chain.proceed(request.build())
        }
    }
}
