package api

import android.content.SharedPreferences
import app.di.LocaleOverrideManager
import java.util.Locale

/**
 * The languages a request asks for: the app's locale tag (or its override), the device language
 * and the content guide locale chosen in the settings.
 */
class ApiCache(private val prefs: SharedPreferences) {
    val localeTag: String
        get() = LocaleOverrideManager.currentLocaleTag

    val language: String
        get() = Locale.getDefault().language

    val contentGuideLocale: String
        get() = prefs.getString("content_guide_locale", null) ?: localeTag
}
