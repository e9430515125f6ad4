/*
 * Reads the stored consent signals from the default shared preferences on every call and answers
 * yes or no; nothing is cached.
 */
package app.ads2

import androidx.preference.PreferenceManager
import app.consent.ConsentHelper
import app.consent2.PrivacyConstants.IabKey
import flipboard.service.FlipboardManager

/**
 * Whether the user lets ads be personalised and tracked, from the consent signals stored under the
 * IAB keys: under the GDPR the TCF purposes 1, 3 and 4 (store information on the device, build and
 * use an ads profile) must be consented; elsewhere a US "do not sell" opt-out in the US privacy
 * string turns tracking off. Without any stored signal tracking is allowed, unless the GDPR applies
 * and no choice was made yet.
 */
object AdTrackingConsent {
    /**
     * TCF purpose numbers, which count from 1 as positions in the purpose consent string.
     */
    private val PERSONALISED_ADS_PURPOSES = listOf(1, 3, 4)

    @JvmStatic
    fun isAllowed(): Boolean {
        val context = FlipboardManager.instance.context
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (ConsentHelper.gdprApplies(context)) {
            // While the GDPR applies, a missing purpose string means no choice has been made yet,
            // so tracking is off.
            val purposes = preferences.getString(IabKey.IABTCF_PURPOSE_CONSENTS_KEY.value, null) ?: return false
            // Example: "1011" has '1' at positions 1, 3 and 4, so the result is true. "110" has no
            // fourth character, so getOrNull gives null and the result is false.
            return PERSONALISED_ADS_PURPOSES.all { purposes.getOrNull(it - 1) == '1' }
        }
        return !ConsentHelper.hasOptedOutOfSale(context)
    }
}
