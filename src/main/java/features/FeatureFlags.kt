/*
 * Reads and writes one boolean in the app's settings preferences, false when unset. Every query
 * here returns that same value, whatever its name, and both setters write it. A change is seen on
 * the next read, since nothing here caches the value.
 */
package features

import androidx.core.content.edit
import flipboard.service.SettingsPreferences

/**
 * Switches for features the user or a deep link can turn on. Currently the next-generation layout
 * (NGL): feeds read by scrolling instead of flipping, fetched as the "ngl" variant. The flag is
 * the "pref_key_ngl_toggle" setting, so the settings screen follows its changes.
 */
object FeatureFlags {

    private const val KEY_NGL = "pref_key_ngl_toggle"

    @JvmStatic
    fun isNglEnabled(): Boolean = SettingsPreferences.settingsPreferences.getBoolean(KEY_NGL, false)

    @JvmStatic
    fun setNglEnabled(enabled: Boolean) {
        // The KTX edit block applies rather than commits, so the call returns at once and later
        // reads in this process already see the new value.
        SettingsPreferences.settingsPreferences.edit { putBoolean(KEY_NGL, enabled) }
    }

    /** Scroll mode is the NGL layout. */
    @JvmStatic
    fun isScrollEnabled(): Boolean = isNglEnabled()

    @JvmStatic
    fun setScrollEnabled(enabled: Boolean) = setNglEnabled(enabled)

    /** The layout setting that pages are built for; pages built under another one are rebuilt. */
    val nglSetting: Boolean
        get() = isNglEnabled()

    /** Whether magazines are fetched as the NGL variant. */
    val nomadsMagazines: Boolean
        get() = isNglEnabled()

    /** How feeds are updated: true fetches the NGL variant of the feed. */
    @JvmStatic
    fun feedUpdateMode(): Boolean = isNglEnabled()
}
