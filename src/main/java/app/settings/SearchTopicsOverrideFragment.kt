/*
 * Shows one list preference that stores a search-more-topics override under its key in the
 * "flipboard_settings" file.
 */
package app.settings

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

class SearchTopicsOverrideFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.setSharedPreferencesName("flipboard_settings")

        val ctx = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)

        val searchOverrideTestPref = ListPreference(ctx).apply {
            setKey("pref_key_search_more_topics_override")
            setTitle("Override no dynamic sections test (739)")
            // The summary shows the entry for the stored value. With nothing saved, the default
            // "0" is written on attach, so the summary reads "No Override".
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override no dynamic sections test (739)")
            setEntries(
                arrayOf(
                    "No Override",
                    "Hint Only",
                    "Title change only",
                    "Both Hint and Title change"
                )
            )
            // Values pair with entries by position, e.g. "Hint Only" stores "3" and "Both Hint and
            // Title change" stores "5", always as strings.
            setEntryValues(arrayOf("0", "3", "4", "5"))
            setDefaultValue("0")
            isIconSpaceReserved = false
        }
        screen.addPreference(searchOverrideTestPref)

        setPreferenceScreen(screen)
    }
}
