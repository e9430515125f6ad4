/*
 * Builds a fresh OkHttp client on each call, with fixed timeouts and the given interceptors at the
 * network level.
 */
package config

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Provides the HTTP client that FLAP's client is built on (binding 11), with the app's network
 * interceptors.
 */
object InterceptorProvider {
    /**
     * Applied separately to connect, read and write, so each phase may take up to 30 seconds.
     */
    private const val TIMEOUT_SECONDS = 30L

    @JvmStatic
    fun provide(networkInterceptors: List<Interceptor>): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        builder.networkInterceptors().addAll(networkInterceptors)
        return builder.build()
    }
}
