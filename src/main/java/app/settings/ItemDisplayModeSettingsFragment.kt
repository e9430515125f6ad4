package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.activities.SettingsDensityActivity
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import flipboard.service.FlipboardManager

/**
 * How dense the feeds are laid out everywhere: automatic, many small items or few large ones. The
 * choice is the user's global prominence override (null for automatic).
 */
class ItemDisplayModeSettingsFragment : PreferenceFragmentCompat() {

    companion object {
        /** The values in the order of their options; null is automatic. */
        private val values = listOf(null, "highDensity", "lowDensity")

        private fun savedValue(): String? = FlipboardManager.instance.user.userState?.state?.data?.prominenceOverrideType

        /** The label of the chosen density, for the summary of the settings row. */
        fun summaryValue(): String = SettingsDensityActivity.labelForOverride(savedValue(), true)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val ctx = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)
        val labels = listOf(
            R.string.prominence_override_auto_density,
            R.string.prominence_override_high_density,
            R.string.prominence_override_low_density
        )
        val saved = savedValue()
        val selectedIndex = values.indexOf(saved).takeIf { it >= 0 } ?: 0
        var selectedPref: CheckBoxPreference? = null

        values.forEachIndexed { index, value ->
            val pref = RadioButtonPreference(ctx).apply {
                setTitle(labels[index])
                isPersistent = false
                setChecked(index == selectedIndex)
                if (isChecked) {
                    selectedPref = this
                }
                setOnPreferenceClickListener { _ ->
                    if (selectedPref != this) {
                        selectedPref?.setChecked(false)
                        selectedPref = this
                        FlipboardManager.instance.user.setGlobalProminenceOverride(value)
                    }
                    true
                }
                isIconSpaceReserved = false
            }
            screen.addPreference(pref)
        }
        preferenceScreen = screen
    }
}
