/*
 * Reads the consent strings from the default preferences file on every access. Nothing is cached,
 * so a value the consent tool stores later shows on the next read.
 */
package privacy

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.consent2.PrivacyConstants.IabKey
import flipboard.service.FlipboardManager

/**
 * The consent signals that the consent tool stored under the IAB keys of the app's default
 * preferences, as they go with ad requests: the GPP string, its section ids ("7_8") and the US
 * privacy string ("1YNN"). Each is null when nothing (or only blanks) is stored.
 */
object GppConsent {
    /**
     * A public constant here; the keys of the other two strings come from IabKey.
     */
    const val GPP_SID_KEY = "IABGPP_GppSID"

    /**
     * A getter rather than a stored value, so each read asks PreferenceManager again, using
     * FlipboardManager's context.
     */
    private val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.context)

    /**
     * Blank strings count as missing: "  " gives null, just like no entry.
     */
    private fun read(key: String): String? = preferences.getString(key, null)?.takeIf { it.isNotBlank() }

    val gppString: String?
        get() = read(IabKey.IABGPP_STRING_KEY.value)

    val gppSid: String?
        get() = read(GPP_SID_KEY)

    val usPrivacy: String?
        get() = read(IabKey.IAB_CCPA_KEY.value)
}
