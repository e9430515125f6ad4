package config

import okhttp3.Interceptor

/** The network interceptors of the app's HTTP client; the app adds none of its own. */
object AppStateProvider {
    @JvmStatic
    fun provide(): List<Interceptor> = emptyList()
}
