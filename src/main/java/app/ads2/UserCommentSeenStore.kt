/*
 * Stores one boolean per id in the settings preferences under "has_seen_user_comm_<id>". Ids never
 * written read as false, and apply() saves the write asynchronously.
 */
package app.ads2

import flipboard.service.SettingsPreferences

object UserCommentSeenStore {
    private fun seenKey(id: String) = "has_seen_user_comm_$id"

    fun hasSeen(id: String): Boolean =
        SettingsPreferences.settingsPreferences.getBoolean(seenKey(id), false)

    fun setHasSeen(id: String, hasSeen: Boolean) {
        SettingsPreferences.settingsPreferences.edit().putBoolean(seenKey(id), hasSeen).apply()
    }
}
