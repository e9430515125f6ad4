/*
 * Stores the chosen day/night mode as its enum ordinal in the settings preferences and pushes it
 * to AppCompat. Setting the mode writes the value and then applies it, so callers need no separate
 * apply call.
 */
package app.ads2

import android.os.Build
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import flipboard.core.R
import flipboard.service.getSettingsPreferences

object DayNightThemeManager {
    var mode: DayNightMode
        get() {
            val defaultMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) DayNightMode.SYSTEM else DayNightMode.LIGHT
            // The stored value is an ordinal, so reordering the DayNightMode entries changes what
            // saved preferences mean. When nothing is stored, API 29 and up default to SYSTEM and
            // older versions to LIGHT.
            return DayNightMode.entries[getSettingsPreferences().getInt("pref_key_day_night_mode", defaultMode.ordinal)]
        }
        set(value: DayNightMode) {
            getSettingsPreferences().edit {
                putInt("pref_key_day_night_mode", value.ordinal)
            }

            applyTheme()
        }

    fun getSavedMode(): DayNightMode = mode

    /** Saves [newMode] and applies it at once. */
    fun saveMode(newMode: DayNightMode) {
        mode = newMode
    }

    /**
     * Apply the saved mode to Android AppCompat Theming
     */
    fun applyTheme() {
        AppCompatDelegate.setDefaultNightMode(mode.mode)
    }

    /**
     * requiresApi29 marks the follow-system option, which needs Android 10.
     */
    enum class DayNightMode(@param:StringRes val displayNameResId: Int, val mode: Int, val requiresApi29: Boolean) {
        SYSTEM(R.string.theme_option_follow_system, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, true), LIGHT(R.string.theme_option_light, AppCompatDelegate.MODE_NIGHT_NO, false), DARK(R.string.theme_option_dark, AppCompatDelegate.MODE_NIGHT_YES, false);
    }
}
