/*
 * Returns Kotlin's read-only empty list on every call, so a client builder that copies it gains no
 * network interceptor.
 */
package config

import okhttp3.Interceptor

/**
 * Provides the network interceptors of the app's HTTP clients (binding 2): the FlipboardManager's
 * shared client and the FLAP client get the same list. The app adds none at the network level
 * (its request log and FLAP's parameters are application interceptors), so the list is empty.
 */
object AppStateProvider {
    @JvmStatic
    fun provide(): List<Interceptor> = emptyList()
}
