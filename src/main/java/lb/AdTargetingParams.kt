/*
 * Reads stored consent strings for ad requests. The first two come straight from GppConsent. The
 * third comes from the default shared preferences under the IAB TCF key, and only when
 * ConsentHelper reports that the GDPR applies.
 */
package lb

import androidx.preference.PreferenceManager
import app.consent.ConsentHelper
import app.consent2.PrivacyConstants.IabKey
import flipboard.service.FlipboardManager
import privacy.GppConsent

/**
 * The user's consent signals as the ad server's query takes them (its ccpa_strings, usnat_strings
 * and gdpr_strings fields): the US privacy string, the GPP string for the US sections, and the TCF
 * consent string where the GDPR applies. Each is null when no consent tool stored it, so the ad
 * server falls back to serving without personalisation rules of that law.
 */
object AdTargetingParams {

    /** The US privacy (CCPA) string, e.g. "1YNN". */
    @JvmStatic
    fun getSegment(): String? = GppConsent.usPrivacy

    /** The GPP string that carries the US national and state sections. */
    @JvmStatic
    fun getCohort(): String? = GppConsent.gppString

    /** The TCF consent string, sent only where the GDPR applies. */
    @JvmStatic
    fun getCategory(): String? {
        val context = FlipboardManager.instance.context
        // Outside the GDPR, the TCF string is withheld even if one is stored.
        if (!ConsentHelper.gdprApplies(context)) {
            return null
        }
        // A blank stored string counts as absent and gives null.
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString(IabKey.IABTCF_TC_STRING_KEY.value, null)
            ?.takeIf { it.isNotBlank() }
    }
}
