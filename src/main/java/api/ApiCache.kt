/*
 * Getter-only view of the current locales. Nothing is stored, and each property reads its source
 * again.
 */
package api

import app.di.LocaleOverrideManager
import flipboard.service.ContentGuideRepository
import java.util.Locale

/**
 * The locales FLAP answers in: the app's locale ("locale": the user's override or the system's),
 * the content language ("lang") and the content guide's locale ("locale_cg"). Read on each
 * request, so a change of locale applies to the next one.
 */
class ApiCache {

    val localeTag: String
        get() = LocaleOverrideManager.currentLocaleTag

    /**
     * Only the language part of the JVM default locale, for example "en" for en-GB.
     */
    val language: String
        get() = Locale.getDefault().language

    val contentGuideLocale: String
        get() = ContentGuideRepository.getContentGuideLocale()
}
