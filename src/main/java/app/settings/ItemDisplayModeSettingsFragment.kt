package app.settings

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import app.customtabs.CustomTabsManager
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import flipboard.service.SettingsPreferences

/**
 * Where a tapped article opens: in the app's own article view, or in the browser's Custom Tab
 * with the app's core actions (like, comment, flip, share) on its toolbar.
 */
class ItemDisplayModeSettingsFragment : PreferenceFragmentCompat() {

    companion object {
        /** The setting (off by default) that opens articles in the browser's Custom Tab. */
        private const val PREF_KEY_OPEN_IN_CUSTOM_TABS = "pref_key_open_articles_in_custom_tabs"

        /** The options' labels: the app's article view, then the Custom Tab. */
        private val labels = listOf(R.string.item_display_mode_article_view, R.string.item_display_mode_custom_tab)

        private fun customTabChosen(): Boolean =
            SettingsPreferences.settingsPreferences.getBoolean(PREF_KEY_OPEN_IN_CUSTOM_TABS, false)

        /**
         * Whether articles open in a Custom Tab: the user chose it and a browser's Custom Tabs
         * session is connected (the one that carries the core actions).
         */
        @JvmStatic
        fun isEnabled(): Boolean = customTabChosen() && CustomTabsManager.session != null

        /** The label of the chosen option, for the summary of the settings row. */
        @StringRes
        fun summaryValue(): Int = labels[if (customTabChosen()) 1 else 0]
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val ctx = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)
        var selectedPref: CheckBoxPreference? = null

        labels.forEachIndexed { index, label ->
            val customTab = index == 1
            val pref = RadioButtonPreference(ctx).apply {
                setTitle(label)
                isPersistent = false
                setChecked(customTab == customTabChosen())
                if (isChecked) {
                    selectedPref = this
                }
                setOnPreferenceClickListener { _ ->
                    if (selectedPref != this) {
                        selectedPref?.setChecked(false)
                        selectedPref = this
                        SettingsPreferences.settingsPreferences.edit().putBoolean(PREF_KEY_OPEN_IN_CUSTOM_TABS, customTab).apply()
                    }
                    true
                }
                isIconSpaceReserved = false
            }
            screen.addPreference(pref)
        }
        preferenceScreen = screen
    }
}
