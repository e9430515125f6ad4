package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's two preference files: the "flipboard_settings" file, where the settings and developer
 * screens keep their switches (base URL overrides, ad and log switches, day/night mode ...), and
 * the user's default preferences file that FlipboardManager reads.
 */
object SettingsPreferences {
    const val SETTINGS_FILE_NAME = "flipboard_settings"

    /** The "flipboard_settings" file. */
    val settingsPreferences: SharedPreferences
        @JvmName("settingsPreferencesProperty")
        get() = FlipboardManager.instance.appContext.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE)

    /** The default preferences file (FlipboardManager.sharedPreferences). */
    val userPreferences: SharedPreferences
        @JvmName("userPreferencesProperty")
        get() = FlipboardManager.instance.sharedPreferences

    @JvmStatic
    fun getSettingsPreferences(): SharedPreferences = settingsPreferences

    @JvmStatic
    fun getSettingsPrefs(): SharedPreferences = settingsPreferences

    @JvmStatic
    fun getPreferences(): SharedPreferences = settingsPreferences

    @JvmStatic
    fun appPreferences(): SharedPreferences = settingsPreferences

    @JvmStatic
    fun getUserPreferences(): SharedPreferences = userPreferences

    @JvmStatic
    fun userPreferences(): SharedPreferences = userPreferences
}

/** The "flipboard_settings" preferences file ([SettingsPreferences.settingsPreferences]). */
fun getSettingsPreferences(): SharedPreferences = SettingsPreferences.settingsPreferences

/** The "flipboard_settings" preferences file ([SettingsPreferences.settingsPreferences]). */
val settingsPreferences: SharedPreferences
    @JvmName("settingsPreferencesFile")
    get() = SettingsPreferences.settingsPreferences

/**
 * A preferences file kept out of backups ("flipboard_no_backup"), for state that belongs to this
 * install only (such as whether the install referrer was read).
 */
fun getNoBackupPreferences(): SharedPreferences =
    FlipboardManager.instance.appContext.getSharedPreferences("flipboard_no_backup", android.content.Context.MODE_PRIVATE)
