/*
 * Reads the stored ad consent for requests that carry it themselves. The US privacy string comes
 * straight from GppConsent. The personalized-ads consent is the TCF string from the default
 * preferences, and the GPP string is used when that entry is missing or blank.
 */
package app.consent

import androidx.preference.PreferenceManager
import app.consent2.PrivacyConstants.IabKey
import flipboard.service.FlipboardManager
import privacy.GppConsent

/**
 * The user's ad consent as the consent tool stored it in the app's default preferences, read for
 * ad requests that carry it themselves (the video preroll tag).
 */
object ConsentState {

    /** The US privacy (CCPA) string, e.g. "1YNN"; null when none is stored. */
    val usPrivacy: String?
        get() = GppConsent.usPrivacy

    /**
     * The recorded consent to personalized ads: the TCF consent string, else the GPP string; null
     * when the user recorded none, and the ads must then be non-personalized.
     */
    val npaConsent: String?
        get() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.context)
            // A blank stored TCF string counts as no string, so GppConsent.gppString is returned
            // in its place, and that may be null too.
            return preferences.getString(IabKey.IABTCF_TC_STRING_KEY.value, null)?.takeIf { it.isNotBlank() }
                ?: GppConsent.gppString
        }
}
