/*
 * Returns the ATS service URLs, each rebuilt from the settings on every read. A change to the
 * override or to the server setting therefore applies to the next request without a restart.
 */
package ats.helper

import flipboard.service.FlapBaseUrlSettings
import flipboard.service.SettingsPreferences

/**
 * Where the ATS library's services are. They are all reached under one base url: the developer
 * setting "pref_key_ats_base_url_override" when set, else the app's own server (the FLAP base url
 * setting), so a run pointed at a local server keeps every ATS request on that machine. Each
 * service has its own path below the base.
 */
object AtsHosts {

    const val KEY_BASE_URL_OVERRIDE = "pref_key_ats_base_url_override"

    val baseUrl: String
        get() {
            val override = SettingsPreferences.getSettingsPreferences().getString(KEY_BASE_URL_OVERRIDE, null)
            // An override that is empty or only spaces counts as unset, so the server setting is
            // used.
            val base = if (override.isNullOrBlank()) FlapBaseUrlSettings.baseUrl else override
            return base.trimEnd('/')
        }

    /** The on-device configuration of the placement [configId]. */
    fun configurationUrl(configId: String): String = "$baseUrl/atsod/$configId/"

    /** The geolocation (country and region) lookup. */
    val geolocationUrl: String get() = "$baseUrl/geo"

    /** The bloom filters of the deals. */
    val bloomFiltersUrl: String get() = "$baseUrl/bloom-filters-mobile/"

    /** The envelope api. */
    val envelopeUrl: String get() = "$baseUrl/envelope/api/"

    /** The identifier api. */
    val identifierUrl: String get() = "$baseUrl/identifier/api/"
}
