/*
 * Builds the account settings screen in code from three categories added in order: privacy,
 * federation and account. The privacy and federation switches pass their clicks to
 * AccountPromptHelper with callbacks that disable, re-enable or flip the switch back. That helper,
 * not this fragment, decides what the switch ends up showing. The federation category appears only
 * when the current user has federation available. Its copy-username row is shown only while the
 * federation switch is on. Switch states are read from FlipboardManager's user each time the
 * screen is built, and no preference here sets a key.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.ads2.UsernameFormatter
import app.ads2.setUpperTitle
import app.feed.text.copyToClipboard
import dialog.AlertDialogBuilder
import flipboard.activities.EditProfileActivity
import flipboard.activities.GenericActivity
import flipboard.core.R
import flipboard.preference.FLPreferenceCategory
import flipboard.service.AccountPromptHelper
import flipboard.service.FlipboardManager

class AccountSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val ctx = requireContext()
        // The order of the three add calls below fixes the order the categories appear in on
        // screen.
        val screen = preferenceManager.createPreferenceScreen(ctx)
        addPrivacySection(ctx, screen)
        addFederationSection(ctx, screen)
        addAccountSection(ctx, screen)
        setPreferenceScreen(screen)
    }

    private fun addPrivacySection(ctx: Context, screen: PreferenceScreen) {
        val privacyCategory = FLPreferenceCategory(ctx).apply {
            zeroMargins = true
            isIconSpaceReserved = false
        }
        // The category is attached to the screen before any child is added, so the children can
        // pick up the screen's PreferenceManager when they are added to it.
        screen.addPreference(privacyCategory)

        Preference(ctx).apply {
            setTitle(R.string.change_email)
            // startAccountAction gets 1 here and 0 in the password row below; that number is the
            // only thing that tells the two account actions apart.
            setOnPreferenceClickListener { _ ->
                GenericActivity.startAccountAction(ctx, 1)
                true
            }
            isIconSpaceReserved = false
        }.also { pref ->
            privacyCategory.addPreference(pref)
        }

        Preference(ctx).apply {
            setTitle(R.string.update_password)
            setOnPreferenceClickListener { _ ->
                GenericActivity.startAccountAction(ctx, 0)
                true
            }
            isIconSpaceReserved = false
        }.also { pref ->
            privacyCategory.addPreference(pref)
        }

        Preference(ctx).apply {
            setTitle(R.string.edit_profile)
            // No click listener is set here; the preference library starts the attached intent
            // when the row is clicked.
            setIntent(Intent(ctx, EditProfileActivity::class.java))
            isIconSpaceReserved = false
        }.also { pref ->
            privacyCategory.addPreference(pref)
        }

        SwitchPreferenceCompat(ctx).apply {
            // The initial state comes from the user object rather than a stored preference, so the
            // switch reflects the account each time the screen is built.
            setChecked(FlipboardManager.instance.user.privateAccount)
            setTitle(R.string.privacy_settings_switch_title)
            // A two-state preference toggles itself before its click listener runs, so isChecked
            // already holds the state the user just asked for, e.g. true right after turning it
            // on.
            setOnPreferenceClickListener { _ ->
                val checked = isChecked
                // The callbacks disable the switch, re-enable it, and set it back to !checked;
                // which one runs, and when, is left to AccountPromptHelper.
                AccountPromptHelper.confirmPrivateAccount(
                    ctx,
                    checked,
                    { setSwitchOff(this) },
                    { setSwitchOn(this) },
                    { setSwitchInverse(this, checked) }
                )
                true
            }
            isIconSpaceReserved = false
        }.also { pref ->
            privacyCategory.addPreference(pref)
        }
    }

    private fun addFederationSection(ctx: Context, screen: PreferenceScreen) {
        val flipUser = FlipboardManager.instance.user
        // When federation is unavailable the method returns before adding anything, so the screen
        // has no federation category at all.
        if (flipUser.isFederationAvailable().not()) {
            return
        }
        val federationSection = FLPreferenceCategory(ctx).apply {
            zeroMargins = true
            isIconSpaceReserved = false
        }
        screen.addPreference(federationSection)

        val federationSwitch = SwitchPreferenceCompat(ctx).apply {
            setChecked(FlipboardManager.instance.user.federationEnabled)
            setTitle(R.string.activity_pub_federation_toggle)
            isIconSpaceReserved = false
        }
        federationSection.addPreference(federationSwitch)

        val flipboardUser = flipUser.getAccount("flipboard")
        // The federated name exists only when a "flipboard" account with a non-null screen name is
        // found. Otherwise both the copy row and the switch's click listener are skipped, so
        // toggling the switch then brings up no confirmation.
        val federatedUsername = flipboardUser?.screenName?.let { UsernameFormatter.toFlipboardEmail(it) }
        if (flipboardUser != null && federatedUsername != null) {
            val copyFederatedUsername = Preference(ctx).apply {
                // Visibility is set once from the switch's starting state; later changes go
                // through confirmFederationOn.
                isVisible = federationSwitch.isChecked
                setTitle(R.string.federated_username_copy)
                setSummary(federatedUsername)
                setOnPreferenceClickListener {
                    ctx.copyToClipboard(federatedUsername)
                    true
                }
                isIconSpaceReserved = false
            }
            federationSection.addPreference(copyFederatedUsername)

            federationSwitch.setOnPreferenceClickListener {
                // As with the privacy switch, isChecked already holds the new state, and the last
                // callback restores its opposite.
                val checked = federationSwitch.isChecked
                AccountPromptHelper.confirmMeldeTorFederation(
                    ctx,
                    checked,
                    { revertFederationOff(federationSwitch) },
                    { confirmFederationOn(federationSwitch, copyFederatedUsername) },
                    { revertFederationToggle(federationSwitch, checked) },
                )
                true
            }
        }
    }

    /**
     * Only disables the switch; its checked state is left as it is.
     */
    private fun setSwitchOff(it: SwitchPreferenceCompat) {
        it.isEnabled = false
    }

    private fun setSwitchOn(it: SwitchPreferenceCompat) {
        it.isEnabled = true
    }

    /**
     * checked is the value read at click time, so setting its opposite undoes that click, e.g.
     * true becomes false again.
     */
    private fun setSwitchInverse(it: SwitchPreferenceCompat, checked: Boolean) {
        it.setChecked(checked.not())
    }

    private fun revertFederationOff(federationSwitch: SwitchPreferenceCompat) {
        federationSwitch.isEnabled = false
    }

    private fun confirmFederationOn(
        federationSwitch: SwitchPreferenceCompat,
        copyFederatedUsername: Preference,
    ) {
        federationSwitch.isEnabled = true
        // Re-enabling and then syncing visibility keeps the copied username shown only while
        // federation is switched on.
        copyFederatedUsername.isVisible = federationSwitch.isChecked
    }

    private fun revertFederationToggle(
        federationSwitch: SwitchPreferenceCompat,
        checked: Boolean,
    ) {
        federationSwitch.setChecked(checked.not())
    }

    private fun addAccountSection(ctx: Context, screen: PreferenceScreen) {
        val accountCategory = FLPreferenceCategory(ctx).apply {
            zeroMargins = true
            isIconSpaceReserved = false
        }
        screen.addPreference(accountCategory)

        val logOut = Preference(ctx).apply {
            setTitle(R.string.log_out)
            // Logout is confirmed in a dialog first. Its title fills the format string with the
            // app title, and Cancel has a null listener, so it only dismisses the dialog.
            setOnPreferenceClickListener {
                val dialog = AlertDialogBuilder(ctx)
                dialog.setUpperTitle(getString(R.string.confirm_log_out_title_format, getString(R.string.flipboard_app_title)))
                dialog.setMessage(R.string.confirm_sign_out_msg_flipboard)
                dialog.setPositiveButton(R.string.log_out) { _, _ ->
                    FlipboardManager.instance.logout(activity)
                }
                dialog.setNegativeButton(R.string.cancel_button, null)
                dialog.show()
                true
            }
            isIconSpaceReserved = false
        }
        accountCategory.addPreference(logOut)
    }
}
