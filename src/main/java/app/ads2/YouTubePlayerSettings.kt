/*
 * Reads and writes the YouTube player mode as an int in the shared settings preferences. A missing
 * key reads as 0, and writes are applied in the background.
 */
package app.ads2

import flipboard.service.SettingsPreferences

/**
 * Where YouTube videos play: 1 in the YouTube app, anything else (the default, 0) in a web view.
 */
object YouTubePlayerSettings {
    private const val KEY_PLAYER_MODE = "pref_key_youtube_player_mode"

    fun getPlayerMode(): Int = SettingsPreferences.settingsPreferences.getInt(KEY_PLAYER_MODE, 0)

    fun setPlayerMode(mode: Int) {
        SettingsPreferences.settingsPreferences.edit().putInt(KEY_PLAYER_MODE, mode).apply()
    }
}
