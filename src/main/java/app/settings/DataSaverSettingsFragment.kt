/*
 * Maps the network manager's stored mobileDataMode string to a DataMode and shows one radio row
 * for each mode, in declaration order. Clicking a row stores that mode's string back in the
 * network manager. The companion's summary() gives other screens the label of the stored mode
 * through the same lookup.
 */
package app.settings

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import flipboard.service.FlipboardManager

/**
 * How much mobile data the app may use: one radio button per mode of the network monitor
 * ("mobile_data"); off wifi the on-tap modes load media only when it is tapped.
 */
class DataSaverSettingsFragment : PreferenceFragmentCompat() {

    /**
     * value is the exact string stored in mobileDataMode. displayNameResId is both the row's title
     * and the summary label.
     */
    private enum class DataMode(val value: String, @StringRes val displayNameResId: Int) {
        ENABLED("enabled", R.string.settings_mobile_data_enabled),
        VIDEO_ON_DEMAND("ondemand_video_only", R.string.settings_mobile_data_ondemand_video_only),
        ON_DEMAND("ondemand", R.string.settings_mobile_data_ondemand),
        DISABLED("disabled", R.string.settings_mobile_data_disabled)
    }

    companion object {
        private fun savedMode(): DataMode {
            val value = FlipboardManager.instance.networkManager.mobileDataMode
            // A missing or unknown stored value falls back to ENABLED. For example, a stored "foo"
            // shows the enabled row as checked.
            return DataMode.entries.firstOrNull { it.value == value } ?: DataMode.ENABLED
        }

        /** The name of the chosen mode, for the summary of the settings row. */
        @StringRes
        fun summary(): Int = savedMode().displayNameResId
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val ctx = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)
        val selectedMode = savedMode()
        var selectedPref: CheckBoxPreference? = null

        // savedMode always returns an entry, so exactly one row starts checked.
        for (mode in DataMode.entries) {
            val pref = RadioButtonPreference(ctx).apply {
                setTitle(mode.displayNameResId)
                isPersistent = false
                setChecked(mode == selectedMode)
                if (isChecked) {
                    selectedPref = this
                }
                setOnPreferenceClickListener { _ ->
                    if (selectedPref != this) {
                        selectedPref?.setChecked(false)
                        selectedPref = this
                    }
                    // This runs even when the clicked row was already checked, so it writes the
                    // same value again.
                    FlipboardManager.instance.networkManager.mobileDataMode = mode.value
                    true
                }
                isIconSpaceReserved = false
            }
            screen.addPreference(pref)
        }
        preferenceScreen = screen
    }
}
