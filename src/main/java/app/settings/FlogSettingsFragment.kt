package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.h_2
import flipboard.util.FlipLog
import logging.TaggedLogger

class FlogSettingsFragment : h_2() {

    override fun S(savedInstanceState: Bundle?, rootKey: String?) {
        // Shares the same preference store as the other settings screens, so the FLog checkbox
        // persists with them.
        N().r("flipboard_settings")
        val context = requireContext()
        val screen = N().a(context)

        addFlogCategory(context, screen)
        addLegacyLogPreferences(context, screen)

        a0(screen)
    }

    private fun addFlogCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            M0("FLog")
            y0(false)
        }
        screen.U0(category)

        val flogToggle = CheckBoxPreference(context).apply {
            A0("pref_key_flogging_enabled")
            M0("Enable FLogs")
            r0(false)
            // newValue is compared to true directly, so any non-boolean value turns flogging off.
            D0 { preference, newValue ->
                onFlogEnabledChanged(preference, newValue)
            }
            y0(false)
        }
        category.U0(flogToggle)
    }

    private fun onFlogEnabledChanged(preference: Preference, newValue: Any?): Boolean {
        TaggedLogger.logger.setFlogging(newValue == true)
        return true
    }

    private fun addLegacyLogPreferences(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            M0("Legacy logs")
            y0(false)
        }
        screen.U0(category)

        FlipLog.logNames.forEach { name ->
            val pref = CheckBoxPreference(context).apply {
                M0(name)
                // Initial state comes from the live log object, not from stored preferences, since
                // these checkboxes have no key.
                V0(FlipLog.getOrCreateLog(name).isEnabled)
                E0 { onLegacyLogToggled(name, it) }
                y0(false)
            }
            category.U0(pref)
        }
    }

    /**
     * Flips the log's own flag rather than reading the checkbox, so the two stay aligned only
     * while every change comes through this toggle.
     */
    private fun onLegacyLogToggled(name: String, preference: Preference): Boolean {
        val log = FlipLog.getOrCreateLog(name)
        log.setEnabled(!log.isEnabled)
        return true
    }
}
