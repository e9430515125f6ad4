/*
 * Offers a choice between flip and scroll reading, stored in FeatureFlags' scroll flag. Rows are
 * built from DisplayMode, and the row matching the flag starts checked. A click unchecks the
 * previous row, writes the flag and submits a usage event. The companion gives other code the
 * current mode's display name without building the screen.
 */
package app.settings

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import features.FeatureFlags
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent

class ReaderModeFragment : PreferenceFragmentCompat() {

    private enum class DisplayMode(@StringRes val displayNameResId: Int) {
        Flip(R.string.ngl_opt_in_setting_mode_flip),
        Scroll(R.string.ngl_opt_in_setting_mode_scroll)
    }

    companion object {
        /**
         * A true scroll flag maps to Scroll's string, and false maps to Flip's.
         */
        @StringRes
        fun currentDisplayNameResId(): Int = if (FeatureFlags.isScrollEnabled()) {
            DisplayMode.Scroll
        } else {
            DisplayMode.Flip
        }.displayNameResId
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val ctx = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)

        val selectedOption = if (FeatureFlags.isScrollEnabled()) DisplayMode.Scroll else DisplayMode.Flip
        // The checked radio button, unchecked again when another one is picked
        var selectedPref: CheckBoxPreference? = null

        for (mode in DisplayMode.entries) {
            val pref = RadioButtonPreference(ctx).apply {
                setTitle(mode.displayNameResId)
                val selected = mode == selectedOption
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

                    // Only Scroll sets the flag to true; Flip sets it to false.
                    val value = (mode == DisplayMode.Scroll)
                    FeatureFlags.setScrollEnabled(value)

                    // Nothing compares the choice with the current flag, so re-tapping the checked
                    // row writes the flag and logs an event again, toggle_on for Scroll and
                    // toggle_off for Flip.
                    val action = if (value) UsageEvent.EventAction.toggle_on else UsageEvent.EventAction.toggle_off
                    UsageEvent.create(action, UsageEvent.EventCategory.general).apply {
                        set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.ngl_opt_in_settings)
                        submit(true)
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
