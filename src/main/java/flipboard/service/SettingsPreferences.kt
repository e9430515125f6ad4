package flipboard.service

import android.content.SharedPreferences
import flipboard.util.SafelyEncryptedSharedPreferences

/**
 * Each preference file is opened lazily on first access, which requires the app context to be
 * available at that time.
 */
private val settingsPrefs by lazy { createSettingsPreferences() }
private val userPrefs by lazy { createUserPreferences() }
private val noBackupPrefs by lazy { createNoBackupPreferences() }

val noBackupPreferences: SharedPreferences
    get() = noBackupPrefs

val settingsPreferences: SharedPreferences
    get() = settingsPrefs

val userPreferences: SharedPreferences
    get() = userPrefs

/**
 * This file is kept out of backup; the other two are not marked that way.
 */
private fun createNoBackupPreferences(): SharedPreferences {
    return SafelyEncryptedSharedPreferences.create(FlipboardManager.instance.getAppContext(), SafelyEncryptedSharedPreferences.PreferenceFile.flipboard_settings_no_backup)
}

private fun createSettingsPreferences(): SharedPreferences {
    return SafelyEncryptedSharedPreferences.create(FlipboardManager.instance.getAppContext(), SafelyEncryptedSharedPreferences.PreferenceFile.flipboard_settings)
}

private fun createUserPreferences(): SharedPreferences {
    return SafelyEncryptedSharedPreferences.create(FlipboardManager.instance.getAppContext(), SafelyEncryptedSharedPreferences.PreferenceFile.user_settings)
}
