/*
 * Builds a debug log settings screen in code with two categories. The first category has one
 * persisted checkbox that switches the tagged logger's flogging on or off. The second category has
 * one checkbox for each known legacy log name, with no key, so its state is not persisted. Each of
 * those checkboxes flips that log's own enabled flag when clicked. Every listener returns true, so
 * each checkbox change goes through.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceFragmentCompat
import flipboard.util.FlipLog
import flipboard.toolbox.TaggedLogger

class FlogSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        addFlogCategory(context, screen)
        addLegacyLogPreferences(context, screen)

        setPreferenceScreen(screen)
    }

    private fun addFlogCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle("FLog")
            setIconSpaceReserved(false)
        }
        screen.addPreference(category)

        val flogToggle = CheckBoxPreference(context).apply {
            setKey("pref_key_flogging_enabled")
            setTitle("Enable FLogs")
            setDefaultValue(false)
            // The listener sees the value before it is stored. Returning true lets the checkbox
            // persist it.
            setOnPreferenceChangeListener { preference, newValue ->
                onFlogEnabledChanged(preference, newValue)
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(flogToggle)
    }

    private fun onFlogEnabledChanged(preference: Preference, newValue: Any?): Boolean {
        // Only a Boolean true enables flogging; null or any other value counts as false.
        TaggedLogger.logger.setFlogging(newValue == true)
        return true
    }

    private fun addLegacyLogPreferences(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle("Legacy logs")
            setIconSpaceReserved(false)
        }
        screen.addPreference(category)

        FlipLog.logNames.forEach { name ->
            val pref = CheckBoxPreference(context).apply {
                setTitle(name)
                // With no key, the checked state is read from the log itself each time the screen
                // is built, not from preferences.
                setChecked(FlipLog.getOrCreateLog(name).isEnabled)
                setOnPreferenceClickListener { onLegacyLogToggled(name, it) }
                setIconSpaceReserved(false)
            }
            category.addPreference(pref)
        }
    }

    private fun onLegacyLogToggled(name: String, preference: Preference): Boolean {
        val log = FlipLog.getOrCreateLog(name)
        log.setEnabled(!log.isEnabled)
        return true
    }
}
