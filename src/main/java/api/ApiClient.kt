package api

import android.content.SharedPreferences
import flipboard.service.FlapBaseUrlSettings

/**
 * Where the content server is: the base URL override of the settings, else the app's base URL
 * (FlapBaseUrlSettings), always ending in "/" as Retrofit wants it.
 */
class ApiClient(private val prefs: SharedPreferences) {
    val baseUrl: String
        get() {
            val url = prefs.getString(KEY_BASE_URL_OVERRIDE, null)?.takeIf { it.isNotBlank() } ?: FlapBaseUrlSettings.baseUrl
            return if (url.endsWith("/")) url else "$url/"
        }

    private companion object {
        const val KEY_BASE_URL_OVERRIDE = "pref_key_flap_base_url_override"
    }
}
