/*
 * Holds the two search-topic override flags that ExperimentManager sets from experiment groups. On
 * internal builds, any settings value other than "0" takes precedence over the stored flags in
 * both getters.
 */
package flipboard.abtest

import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences

object SearchTopicsOverride {
    // Override preference: 0: none, 3: override A, 4: override B, 5: override A and B
    private var overrideA = false
    private var overrideB = false

    val isOverrideA: Boolean
        get() {
            // The preference is consulted only on internal builds; "3" or "5" turn A on, "4" turns
            // it off.
            if (FlipboardManager.instance.isInternalBuildFlag) {
                val key = SettingsPreferences.settingsPreferences.getString("pref_key_search_more_topics_override", "0")
                if (key != "0") {
                    return key == "3" || key == "5"
                }
            }
            return overrideA
        }

    val isOverrideB: Boolean
        get() {
            // "4" or "5" turn B on, "3" turns it off; "0" falls through to the stored flag.
            if (FlipboardManager.instance.isInternalBuildFlag) {
                val key = SettingsPreferences.settingsPreferences.getString("pref_key_search_more_topics_override", "0")
                if (key != "0") {
                    return key == "4" || key == "5"
                }
            }
            return overrideB
        }

    fun setOverrideA(override: Boolean) {
        this.overrideA = override
    }

    fun setOverrideB(override: Boolean) {
        this.overrideB = override
    }
}
