/*
 * Decides which privacy control a user gets from two internal switches and the user's region, then
 * shows it. The US check is tried first, so a user who meets both conditions sees only the
 * do-not-sell choice.
 */
package app.privacy

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import app.consent.ConsentHelper
import app.settings.InternalToolsFragment
import flipboard.core.R
import flipboard.service.FlipboardManager

/**
 * The privacy entry of the settings: GDPR users change their consent choice there, US users turn
 * "do not sell my info" on or off.
 */
object PrivacySettingsManager {

    /** A US user, with US privacy consent switched on, must be offered "do not sell my info". */
    fun isDoNotSellRequired(): Boolean {
        val context = FlipboardManager.instance.context
        return InternalToolsFragment.isUsnatConsentEnabled && ConsentHelper.countryOf(context) == "US"
    }

    /** A user under the GDPR, with GDPR consent switched on, can change the consent choice. */
    fun hasPrivacySettings(): Boolean {
        val context = FlipboardManager.instance.context
        return InternalToolsFragment.isGdprConsentEnabled && ConsentHelper.gdprApplies(context)
    }

    /**
     * Shows the do-not-sell dialog or the GDPR prompt, in that order of preference, and does
     * nothing when neither applies.
     */
    fun openPrivacySettings(activity: Activity) {
        if (isDoNotSellRequired()) {
            val optedOut = ConsentHelper.hasOptedOutOfSale(activity)
            // The dialog preselects the current choice: index 0 is off and index 1 is on (opted
            // out). Picking an item stores it and closes the dialog at once.
            AlertDialog.Builder(activity)
                .setTitle(R.string.do_not_sell_my_info)
                .setSingleChoiceItems(
                    arrayOf(activity.getString(R.string.consent_do_not_sell_off), activity.getString(R.string.consent_do_not_sell_on)),
                    if (optedOut) 1 else 0
                ) { dialog, which ->
                    ConsentHelper.storeDoNotSell(activity, which == 1)
                    dialog.dismiss()
                }
                .show()
        } else if (hasPrivacySettings()) {
            ConsentHelper.showGdprPrompt(activity)
        }
    }
}
