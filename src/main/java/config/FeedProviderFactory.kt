package config

import api.ApiConfig
import api.ApiFactory
import api.ApiInterceptor
import api.ApiRequestFactory
import okhttp3.Interceptor
import user.UserInfoProvider

/**
 * The interceptor that adds the common parameters to every content server request: the app,
 * its version and the device, the languages, the screen size, and the User-Agent header.
 */
object FeedProviderFactory {
    @JvmStatic
    fun provide(
        apiConfig: ApiConfig,
        apiRequestFactory: ApiRequestFactory,
        apiFactory: ApiFactory,
        apiInterceptor: ApiInterceptor,
        userInfoProvider: UserInfoProvider,
    ): Interceptor = Interceptor { chain ->
        val original = chain.request().url
        val url = original.newBuilder()
            .addQueryParameter("ver", apiConfig.ver)
            .addQueryParameter("device", apiConfig.device)
            .addQueryParameter("app", apiConfig.app)
            .addQueryParameter("screensize", apiFactory.screenSize)
        apiRequestFactory.addLocales(original, url)
        val request = chain.request().newBuilder().url(url.build())
        apiInterceptor.userAgent?.let { request.header("User-Agent", it) }
        chain.proceed(request.build())
    }
}
