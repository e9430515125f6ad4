/*
 * Decides when to show the GDPR prompt and records the user's answer for other code to read.
 * shouldShowGdprPrompt is the entry point: it checks the internal switch, gdprApplies and
 * hasGdprDecision. If all pass, showGdprPrompt opens a dialog whose buttons call storeGdprConsent.
 * That method writes the TC string and the consent bit strings to the default preferences and then
 * notifies ConsentManager. The US "do not sell" string is stored and read separately, under its
 * own key.
 */
package app.consent

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.consent2.PrivacyConstants.IabKey
import app.settings.InternalToolsFragment
import consent.ConsentManager
import flipboard.core.R
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The app's own consent prompt for users under the GDPR. Their choice is stored the way IAB's TCF
 * asks of a consent tool, under the IABTCF_ keys of the default preferences, where the ad code and
 * the ATS helper read it: purposes and vendors all consented, or none.
 */
object ConsentHelper {
    /** Set while the prompt is on screen, so a second resume does not stack another one. */
    private var promptShowing = false

    /** The activity the prompt was last shown in. */
    private var promptActivity: WeakReference<Activity>? = null

    /**
     * Written both into the TC string and as IABTCF_CmpSdkID, so the two agree.
     */
    private const val CMP_ID = 0
    private const val CMP_VERSION = 1
    /**
     * Sets the length of the purpose bit string, e.g. eleven 1s when the user accepts.
     */
    private const val PURPOSE_COUNT = 11

    /** TCF ids of the ad partners the app works with: comScore, LiveRamp, Google, Amazon. */
    private val PARTNER_VENDOR_IDS = setOf(77, 97, 755, 793)

    /** EU and EEA countries, the UK and Switzerland. */
    private val GDPR_COUNTRIES = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
        "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"
    )

    /**
     * Always the default preferences of the application context, so every method reads the same
     * file the IAB keys live in.
     */
    private fun preferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

    /**
     * Whether the GDPR applies: as a consent tool stored it (IABTCF_gdprApplies), else by the
     * country of the SIM or, without one, of the device's locale.
     */
    fun gdprApplies(context: Context): Boolean {
        val preferences = preferences(context)
        // A stored value wins even when it is 0, so the country check runs only when the key is
        // absent.
        if (preferences.contains("IABTCF_gdprApplies")) {
            // Only 1 means the GDPR applies; any other stored int means it does not.
            return preferences.getInt("IABTCF_gdprApplies", 0) == 1
        }
        // Example: a SIM from Germany gives "DE", which is in the set.
        return countryOf(context) in GDPR_COUNTRIES
    }

    fun countryOf(context: Context): String {
        // Without a telephony service this is null, and the locale is used instead.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val simCountry = telephony?.simCountryIso?.takeIf { it.isNotBlank() }
        // Example: SIM iso "de" gives "DE"; without a SIM, a device locale of fr_CA gives "CA". A
        // locale with no country matches no GDPR country.
        return (simCountry ?: Locale.getDefault().country).uppercase(Locale.ROOT)
    }

    /** Whether the user already made a GDPR choice (a TC string is stored). */
    fun hasGdprDecision(context: Context): Boolean =
        !preferences(context).getString(IabKey.IABTCF_TC_STRING_KEY.value, null).isNullOrBlank()

    /**
     * Shows the GDPR consent prompt when GDPR consent is switched on, the GDPR applies to this user
     * and no choice is stored yet. Returns whether the prompt is (now) on screen.
     */
    @JvmStatic
    fun shouldShowGdprPrompt(activity: Activity): Boolean {
        // A prompt shown earlier counts only while its activity is still alive; otherwise the flag
        // is stale and is reset.
        if (promptShowing) {
            val shownIn = promptActivity?.get()
            if (shownIn != null && !shownIn.isFinishing && !shownIn.isDestroyed) {
                return true
            }
            promptShowing = false
        }
        // Any one of these ends the check: the internal switch is off, the GDPR does not apply, or
        // a choice is already stored.
        if (!InternalToolsFragment.isGdprConsentEnabled || !gdprApplies(activity) || hasGdprDecision(activity)) {
            return false
        }
        showGdprPrompt(activity)
        return true
    }

    /** Asks the user to accept or reject; the answer is stored at once. */
    fun showGdprPrompt(activity: Activity) {
        // Marked before the dialog shows; the dismiss listener clears it after either button.
        promptShowing = true
        promptActivity = WeakReference(activity)
        // Not cancelable, so back presses and outside taps cannot close it and only a button ends
        // the prompt.
        AlertDialog.Builder(activity)
            .setTitle(R.string.consent_gdpr_title)
            .setMessage(R.string.consent_gdpr_message)
            .setCancelable(false)
            .setPositiveButton(R.string.consent_accept_all) { _, _ -> storeGdprConsent(activity, true) }
            .setNegativeButton(R.string.consent_reject_all) { _, _ -> storeGdprConsent(activity, false) }
            .setOnDismissListener { promptShowing = false }
            .show()
    }

    /**
     * Stores the user's GDPR choice under the IAB TCF keys: every purpose and every partner vendor
     * consented when [accepted], none otherwise.
     */
    fun storeGdprConsent(context: Context, accepted: Boolean) {
        // One flag for each purpose, 1 to 11, all equal to the answer.
        val purposes = List(PURPOSE_COUNT) { accepted }
        // The highest partner id sets how long the vendor list is.
        val maxVendorId = PARTNER_VENDOR_IDS.max()
        // Index i holds vendor i + 1, e.g. vendor 77 sits at index 76; vendors outside the partner
        // set are always false.
        val vendors = List(maxVendorId) { index -> accepted && (index + 1) in PARTNER_VENDOR_IDS }
        // The language falls back to "en" when the locale has none.
        val tcString = TcStringEncoder.encode(
            createdMillis = System.currentTimeMillis(),
            cmpId = CMP_ID,
            cmpVersion = CMP_VERSION,
            language = Locale.getDefault().language.ifBlank { "en" },
            purposeConsents = purposes,
            vendorConsents = vendors,
            publisherCountry = "AA"
        )
        // All keys go in one edit, so they change together; apply updates the in-memory values at
        // once and writes the file in the background.
        preferences(context).edit()
            .putInt("IABTCF_CmpSdkID", CMP_ID)
            .putInt("IABTCF_CmpSdkVersion", CMP_VERSION)
            .putInt("IABTCF_PolicyVersion", 4)
            .putInt("IABTCF_gdprApplies", 1)
            .putString("IABTCF_PublisherCC", "AA")
            .putString(IabKey.IABTCF_TC_STRING_KEY.value, tcString)
            .putString(IabKey.IABTCF_PURPOSE_CONSENTS_KEY.value, purposes.toBitString())
            .putString(IabKey.IABTCF_VENDOR_CONSENTS_KEY.value, vendors.toBitString())
            .putString("IABTCF_PurposeLegitimateInterests", "")
            .putString("IABTCF_VendorLegitimateInterests", "")
            .putString("IABTCF_SpecialFeaturesOptIns", "")
            .apply()
        // Called after the keys are in place, so code it sets off already reads the new answer.
        ConsentManager.onConsentDecided(accepted)
    }

    /**
     * Stores the US privacy string for a "do not sell" choice: notice given, opted out of sale when
     * [optOut], not covered by the LSPA ("1YYN" or "1YNN").
     */
    fun storeDoNotSell(context: Context, optOut: Boolean) {
        // Overwrites any earlier US privacy string.
        preferences(context).edit()
            .putString(IabKey.IAB_CCPA_KEY.value, if (optOut) "1YYN" else "1YNN")
            .apply()
    }

    /** Whether the stored US privacy string says the user opted out of sale. */
    fun hasOptedOutOfSale(context: Context): Boolean =
        preferences(context).getString(IabKey.IAB_CCPA_KEY.value, null)?.getOrNull(2) == 'Y'

    /**
     * Example: [true, false, true] gives "101".
     */
    private fun List<Boolean>.toBitString(): String = joinToString("") { if (it) "1" else "0" }
}
