/*
 * Builds the cache settings screen in code: a cache location list, a cache size list and a row
 * that clears cookies and caches after the user confirms. The two lists save their choices in a
 * named shared preferences file. The companion reads the saved strings back through
 * SettingsPreferences and turns them into enum values. A missing or unknown string becomes the
 * default value, and the companion joins both values into a one-line summary. The strings the
 * screen stores are the same strings the readers match, so the enum fields must stay stable.
 */
package app.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import dialog.AlertDialogBuilder
import flipboard.core.AppResources
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import app.ads2.UiHelper
import app.ads2.setTitleRes
import app.feed.text.UiUtils

class CacheSettingsFragment : PreferenceFragmentCompat() {

    /**
     * The location string is the value that gets stored and matched; the resource id is used only
     * for the label the user sees.
     */
    enum class CacheLocation(val location: String, val displayNameResId: Int) {
        EXTERNAL_STORAGE("external", AppResources.string.settings_content_cache_external),
        INTERNAL_STORAGE("internal", AppResources.string.settings_content_cache_internal)
    }

    /**
     * The display name is both the list label and the stored value, so renaming one, such as
     * "64MB", stops getSavedSize from matching saved data and sends it to the fallback.
     */
    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        MB_32(32, "32MB"),
        MB_64(64, "64MB"),
        MB_128(128, "128MB"),
        MB_256(256, "256MB"),
        MB_512(512, "512MB")
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This must be set before the screen is created so that the list values persist into this
        // named file rather than the default preferences file.
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // --- Cache Location ---
        screen.addPreference(ListPreference(context).apply {
            setKey("cache_location")
            setTitle(AppResources.string.settings_content_cache_location)
            setDialogTitle(AppResources.string.settings_content_cache_location)
            // Labels and values are built from the same ordered entries, so label i always pairs
            // with stored value i.
            val locations = CacheLocation.entries
            setEntries(locations.map { getString(it.displayNameResId) }.toTypedArray())
            setEntryValues(locations.map { it.location }.toTypedArray())
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            // This default is used only while nothing is stored, and getSavedLocation falls back
            // to the same value.
            setDefaultValue(CacheLocation.EXTERNAL_STORAGE.location)
            setIconSpaceReserved(false)
        })

        // --- Cache Size ---
        screen.addPreference(ListPreference(context).apply {
            setKey("cache_size")
            setTitle(AppResources.string.settings_content_cache_maxsize)
            setDialogTitle(AppResources.string.settings_content_cache_maxsize)
            // One array serves as both labels and values, so the stored string is exactly the text
            // shown, for example "128MB".
            val sizes = CacheSize.entries.map { it.displayName }.toTypedArray()
            setEntries(sizes)
            setEntryValues(sizes)
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDefaultValue(CacheSize.MB_128.displayName)
            setIconSpaceReserved(false)
        })

        // --- Clear Cache ---
        screen.addPreference(Preference(context).apply {
            setTitle(AppResources.string.settings_content_cache_clear_action)
            // The click only opens the confirmation dialog; nothing is cleared until the user
            // presses the positive button.
            setOnPreferenceClickListener { onClearCacheClicked(context, it) }
            setIconSpaceReserved(false)
        })

        setPreferenceScreen(screen)
    }

    /**
     * Returning true marks the click as handled. The negative button has no listener, so
     * cancelling only dismisses the dialog.
     */
    private fun onClearCacheClicked(context: Context, it: Preference): Boolean {
        AlertDialogBuilder(context)
            .setTitleRes(AppResources.string.settings_content_cache_clear_action)
            .setMessage(AppResources.string.settings_content_cache_confirm)
            .setPositiveButton(AppResources.string.ok_button) { dialog, which ->
                onClearCacheConfirmed(context, dialog, which)
            }
            .setNegativeButton(AppResources.string.cancel_button, null)
            .show()

        return true
    }

    /**
     * This runs only from the dialog's positive button. It clears the data and then shows a short
     * toast with the restart text.
     */
    private fun onClearCacheConfirmed(context: Context, dialog: DialogInterface, which: Int) {
        UiHelper.clearCookiesAndCaches()
        UiUtils.showShortToastRes(context, AppResources.string.restart_dialog_text)
    }

    companion object {
        /**
         * A stored value that matches no entry falls back to EXTERNAL_STORAGE instead of throwing,
         * as enum valueOf would.
         */
        fun getSavedLocation(): CacheLocation {
            val saved = SettingsPreferences.getSettingsPreferences()
                .getString("cache_location", CacheLocation.EXTERNAL_STORAGE.location)
            return CacheLocation.entries.firstOrNull { it.location == saved } ?: CacheLocation.EXTERNAL_STORAGE
        }

        /**
         * Matching is by exact display name, so a stored "100MB" matches nothing and yields
         * MB_128.
         */
        fun getSavedSize(): CacheSize {
            val saved = SettingsPreferences.getSettingsPreferences()
                .getString("cache_size", CacheSize.MB_128.displayName)
            return CacheSize.entries.firstOrNull { it.displayName == saved } ?: CacheSize.MB_128
        }

        /**
         * This produces, for example, the external storage label followed by ", 128MB" when
         * neither setting has been changed.
         */
        fun getSummary(): String {
            val context = FlipboardManager.instance.context
            return "${context.getString(getSavedLocation().displayNameResId)}, ${getSavedSize().displayName}"
        }
    }
}
