/*
 * Builds a developer screen of ad overrides in two categories, Flint and GAM. The Flint rows and
 * the pre-roll row show an override as their summary and, on click, open a dialog from
 * FlintUrlOverrides or AdUnitOverrides. That dialog's completion callback rewrites the row's
 * summary. The two GAM checkboxes carry keys, and the debug-menu box offers an app restart when it
 * changes. A shared-preference listener, registered in onCreate and removed in onDestroy,
 * refreshes the unit-ID picker's summary when its override key changes.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.service.AdUnitOverrides
import flipboard.service.FlintUrlOverrides
import flipboard.service.SettingsPreferences

class AdSettingsFragment : PreferenceFragmentCompat() {

    companion object {}

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This is set before the screen is created so the keyed checkboxes below read and write
        // the "flipboard_settings" file instead of the default one.
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val ctx = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)
        addFlintCategory(ctx, screen)
        addGamCategory(ctx, screen)
        setPreferenceScreen(screen)
    }

    private fun addFlintCategory(ctx: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(ctx).apply {
            setTitle("Flint")
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        val adOverrideBox = Preference(ctx).apply {
            setTitle("Ad override")
            setSummary(getAdOverrideSummary())
            setOnPreferenceClickListener {
                // The row itself is passed along so the dialog callback can refresh its summary;
                // the handler's true marks the click as handled.
                onAdOverrideClicked(ctx, this, it)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(adOverrideBox)

        val orderOverrideBox = Preference(ctx).apply {
            setTitle("Order override")
            setSummary(getOrderOverrideSummary())
            setOnPreferenceClickListener {
                onOrderOverrideClicked(ctx, this, it)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(orderOverrideBox)
    }

    private fun getAdOverrideSummary(): String {
        return FlintUrlOverrides.adOverride ?: "(No override)"
    }

    private fun onAdOverrideClicked(ctx: Context, preference: Preference, clicked: Preference): Boolean {
        // The summary changes only when the dialog calls back, not at click time; a null override
        // then reads "(No override)".
        FlintUrlOverrides.showAdOverrideDialog(ctx) {
            refreshAdOverride(preference)
        }
        return true
    }

    private fun refreshAdOverride(preference: Preference) {
        preference.setSummary(getAdOverrideSummary())
    }

    private fun getOrderOverrideSummary(): String {
        return FlintUrlOverrides.orderOverride ?: "(No override)"
    }

    private fun onOrderOverrideClicked(ctx: Context, preference: Preference, clicked: Preference): Boolean {
        FlintUrlOverrides.showOrderOverrideDialog(ctx) {
            refreshOrderOverride(preference)
        }
        return true
    }

    private fun refreshOrderOverride(orderOverride: Preference) {
        orderOverride.setSummary(getOrderOverrideSummary())
    }

    private fun addGamCategory(ctx: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(ctx).apply {
            setTitle("GAM")
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        val enableDirectRequestBox = CheckBoxPreference(ctx).apply {
            setKey("pref_key_enable_dfp_direct_request")
            setTitle("Enable GAM direct request")
            // With nothing stored the box starts unchecked; once toggled, its value is stored
            // under the key above.
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        category.addPreference(enableDirectRequestBox)

        val enableDebugMenuBox = CheckBoxPreference(ctx).apply {
            setKey("pref_key_enable_dfp_debug_menu_in_toolbar")
            setTitle("Enable GAM debug menu in Toolbar overflow")
            isSingleLineTitle = false
            setDefaultValue(false)
            // The handler returns true, so the new value is saved, and the restart prompt appears
            // on every change.
            setOnPreferenceChangeListener { clickedPref, newValue ->
                onDebugMenuChanged(ctx, clickedPref, newValue)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(enableDebugMenuBox)

        val overridePickerPref = Preference(ctx).apply {
            setKey("pref_key_ad_unit_id_override_picker")
            // The row is not persistent because it only navigates: setFragment names the fragment
            // the preference library asks the host to show when the row is clicked.
            isPersistent = false
            setTitle("GAM Ad Unit ID Override")
            setSummary(AdUnitOverrides.unitIdSummary)
            setFragment(AdUnitIdOverrideFragment::class.java.name)
            isIconSpaceReserved = false
        }
        category.addPreference(overridePickerPref)

        val adUnitOverridePref = Preference(ctx).apply {
            setTitle("Pre-roll Ad Unit ID Override")
            setSummary(getAdUnitOverrideSummary())
            setOnPreferenceClickListener {
                onPreRollClicked(ctx, this, it)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(adUnitOverridePref)
    }

    private fun onDebugMenuChanged(ctx: Context, preference: Preference, newValue: Any?): Boolean {
        // A null or non-Boolean newValue counts as disabled, so the dialog title then reads "GAM
        // debug menu disabled".
        val enabled = newValue as? Boolean ?: false
        AppRestarter.showRestartDialog(ctx, "GAM debug menu ${if (enabled) "enabled" else "disabled"}")
        return true
    }

    private fun getAdUnitOverrideSummary(): String {
        return AdUnitOverrides.prerollUnitIdOverride ?: "(No override)"
    }

    private fun onPreRollClicked(ctx: Context, preference: Preference, clicked: Preference): Boolean {
        AdUnitOverrides.showPrerollAdOverrideDialog(ctx) {
            refreshPreRollOverride(preference)
        }
        return true
    }

    /**
     * This is held in a field because SharedPreferences keeps only weak references to registered
     * listeners; a listener passed inline could be collected and stop firing.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "pref_key_gam_unit_id_override" -> {
                // The changed key differs from the picker's own key, so the picker is found by its
                // key. The safe call skips the refresh if the row is not on the screen.
                val preRollOverride = findPreference<Preference>("pref_key_ad_unit_id_override_picker")
                preRollOverride?.setSummary(AdUnitOverrides.unitIdSummary)
            }
        }
    }

    private fun refreshPreRollOverride(preference: Preference) {
        preference.setSummary(getAdUnitOverrideSummary())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs onCreatePreferences, so the picker row exists before the listener
        // can fire.
        super.onCreate(savedInstanceState)
        val adPreferences = SettingsPreferences.getSettingsPreferences()
        adPreferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        val adPreferences = SettingsPreferences.getSettingsPreferences()
        // Unregistering here stops later preference changes from reaching a destroyed fragment's
        // screen.
        adPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroy()
    }

}
