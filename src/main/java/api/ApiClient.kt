/*
 * Resolves the FLAP base URL from preferences on every read, so each read sees the current
 * override.
 */
package api

import android.content.SharedPreferences
import flipboard.service.FlapBaseUrlSettings

/**
 * Where FLAP is: the base url that the developer setting "pref_key_flap_base_url_override" names,
 * else the app's default (FlapBaseUrlSettings). Always ends in "/", as Retrofit needs.
 */
class ApiClient(private val preferences: SharedPreferences) {

    val baseUrl: String
        get() {
            val url = preferences.getString(KEY_BASE_URL_OVERRIDE, null) ?: FlapBaseUrlSettings.baseUrl
            // A value without a trailing slash gets one added, and a value that already ends in
            // one is returned unchanged.
            return if (url.endsWith("/")) url else "$url/"
        }

    private companion object {
        const val KEY_BASE_URL_OVERRIDE = "pref_key_flap_base_url_override"
    }
}
