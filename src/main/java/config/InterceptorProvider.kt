package config

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** Builds the app's HTTP client: the given network interceptors and 30 second timeouts. */
object InterceptorProvider {
    @JvmStatic
    fun provide(networkInterceptors: List<Interceptor>): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
        builder.networkInterceptors().addAll(networkInterceptors)
        return builder.build()
    }
}
