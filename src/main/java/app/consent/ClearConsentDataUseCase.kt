/*
 * Does all its work in the constructor: building one removes the matching keys and records them in
 * clearedKeys.
 */
package app.consent

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Clears every consent signal stored on the device: the IAB keys (IABTCF_, IABGPP_, IABUSPrivacy_)
 * of the default preferences. The consent prompts ask again afterwards.
 */
class ClearConsentDataUseCase(context: Context) {
    /** The keys that were removed. */
    val clearedKeys: List<String>

    init {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        // Keys come from a snapshot taken before any removal, e.g. IABTCF_TCString matches while
        // IABTCFX does not.
        clearedKeys = preferences.all.keys.filter { key -> IAB_PREFIXES.any { key.startsWith(it) } }
        // One editor removes all the keys, and apply writes the change in the background.
        preferences.edit().apply {
            clearedKeys.forEach { remove(it) }
        }.apply()
    }

    private companion object {
        val IAB_PREFIXES = listOf("IABTCF_", "IABGPP_", "IABUSPrivacy_")
    }
}
