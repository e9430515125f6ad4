/*
 * Lists each day/night theme mode as a radio row and saves the chosen mode through
 * DayNightThemeManager. Modes that need API 29 are skipped on older devices. Single selection is
 * kept by hand: a click on another row unchecks the row held in selectedPref.
 */
package app.settings

import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import app.ads2.DayNightThemeManager
import flipboard.preference.RadioButtonPreference

class OptionListFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val ctx = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)

        val selectedOption = DayNightThemeManager.getSavedMode()
        // The checked radio button, unchecked again when another one is picked
        var selectedPref: CheckBoxPreference? = null

        for (mode in DayNightThemeManager.DayNightMode.entries) {
            // Skipping here means such a mode never gets a row, so it cannot be picked on devices
            // below Q.
            if (mode.requiresApi29 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                continue
            }
            val pref = RadioButtonPreference(ctx).apply {
                setTitle(mode.displayNameResId)
                // If the saved mode matches no shown row, no row starts checked and selectedPref
                // stays null until the first click.
                val selected = (mode == selectedOption)
                setChecked(selected)
                if (isChecked) {
                    selectedPref = this
                }
                setOnPreferenceClickListener { _ ->
                    val wasSelected = selectedPref == this
                    if (!wasSelected) {
                        val previouslySelectedPref = selectedPref
                        previouslySelectedPref?.setChecked(false)
                        selectedPref = this
                    }

                    // Saving only when the mode differs avoids writing the same value again when
                    // the current row is tapped.
                    if (DayNightThemeManager.getSavedMode() != mode) {
                        DayNightThemeManager.saveMode(mode)
                    }
                    true
                }
                isIconSpaceReserved = false
            }
            screen.addPreference(pref)
        }
        setPreferenceScreen(screen)
    }
}
