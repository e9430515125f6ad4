/*
 * Builds a screen of feature switches stored in a named shared preferences file, and exposes
 * readers for them. onCreatePreferences adds five checkboxes, then a Custom feeds category with a
 * master switch and a dependent TOC checkbox. Three of these show a restart prompt through
 * AppRestarter when changed. The companion readers look the same keys up in
 * SettingsPreferences.settingsPreferences with the same defaults, so a key rename or a new default
 * has to be made in both places. Other code checks features through these readers or through
 * FeatureSetting objects.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.SettingsPreferences

class FeatureSettingsFragment : PreferenceFragmentCompat(){
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // Plain flag with no listener; changes are stored without a restart prompt and read later
        // through isAlwaysAllowRotation.
        val alwaysAllowRotation = CheckBoxPreference(context).apply {
            key = "pref_key_always_allow_rotation"
            title = "Always allow rotation"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        screen.addPreference(alwaysAllowRotation)

        val allowSnapScroll = CheckBoxPreference(context).apply {
            key = "pref_key_enable_ngl_snap_scrolling"
            title = "Enable NGL snap-scrolling"
            setDefaultValue(false)
            // The handler returns true, which lets the new value be saved after the restart prompt
            // is shown.
            setOnPreferenceChangeListener { _, newValue ->
                onSnapScrollingChanged(context, this, newValue)
            }
            isIconSpaceReserved = false
        }
        screen.addPreference(allowSnapScroll)

        // This and the two flags below have no listener; each is read by the matching companion
        // getter with the same key and a false default.
        val allowDetailHideOnScroll = CheckBoxPreference(context).apply {
            key = "pref_key_enable_detail_view_hide_on_scroll"
            title = "Enable Detail View's hide bars on scroll"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }

        screen.addPreference(allowDetailHideOnScroll)


        val allowVenetiaInfoSheet = CheckBoxPreference(context).apply {
            key = "pref_key_enable_venetia_magazine_info_sheet"
            title = "Enable Venetia Magazine Info Sheet"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        screen.addPreference(allowVenetiaInfoSheet)


        val allowVenetiaSubscriptions = CheckBoxPreference(context).apply {
            key = "pref_key_enable_venetia_magazine_subscriptions"
            title = "Enable Venetia Magazine Subscriptions"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        screen.addPreference(allowVenetiaSubscriptions)


        // The screen is attached before the Custom feeds category is added; the category still
        // shows because it goes onto this same screen object.
        preferenceScreen = screen

        addCustomFeedsPreferences(context, screen)
    }

    private fun addCustomFeedsPreferences(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Custom feeds"
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        // isCustomFeedsEnabled reads this key, and both the TOC reader and the companion's
        // FeatureSetting follow it.
        val enableCustomFeeds = SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_custom_feeds_features"
            title = "Enable Custom Feeds"
            summary = "(switch off to disable all Custom Feed features)"
            setDefaultValue(false)
            setOnPreferenceChangeListener { _, newValue ->
                onCustomFeedsToggled(context, this, newValue)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(enableCustomFeeds)

        val showCustomFeedsInToc = CheckBoxPreference(context).apply {
            key = "pref_key_show_custom_feeds_in_toc"
            title = "  ►  Show Custom Feeds tab in TOC"
            // Defaults to true, unlike the other flags, so the tab counts as on as soon as Custom
            // Feeds are switched on.
            setDefaultValue(true)
            setOnPreferenceChangeListener { _, newValue ->
                onCustomFeedsTocChanged(context, this, newValue)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(showCustomFeedsInToc)

        // The TOC option is only editable while Custom Feeds are switched on
        showCustomFeedsInToc.dependency = "pref_key_enable_custom_feeds_features"
    }

    /**
     * Each of the three change handlers builds its message from the new value. Boolean true gives
     * "... enabled", and any other value, null included, gives "... disabled". Returning true lets
     * the change be saved.
     */
    private fun onCustomFeedsTocChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        AppRestarter.showRestartDialog(context, "Custom Feeds tab in TOC ${if (newValue == true) "enabled" else "disabled"}")
        return true
    }

    /**
     * For example, turning the master switch on passes "Custom Feeds enabled" to the restart
     * dialog.
     */
    private fun onCustomFeedsToggled(context: Context, preference: Preference, newValue: Any?): Boolean {
        AppRestarter.showRestartDialog(context, "Custom Feeds ${if (newValue == true) "enabled" else "disabled"}")
        return true
    }

    private fun onSnapScrollingChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        AppRestarter.showRestartDialog(context, "NGL snap-scrolling ${if (newValue == true) "enabled" else "disabled"}")
        return true
    }

    /**
     * Each reader fetches the stored Boolean on every call, with the same default the screen
     * declares, so nothing is cached here.
     */
    companion object {
        fun isAlwaysAllowRotation(): Boolean = SettingsPreferences.settingsPreferences.getBoolean("pref_key_always_allow_rotation", false)

        fun isNglSnapScrollingEnabled(): Boolean = SettingsPreferences.settingsPreferences.getBoolean("pref_key_enable_ngl_snap_scrolling", false)

        fun isDetailViewHideOnScroll(): Boolean = SettingsPreferences.settingsPreferences.getBoolean("pref_key_enable_detail_view_hide_on_scroll", false)

        val isVenetiaInfoSheetEnabled: Boolean
            get() = SettingsPreferences.settingsPreferences.getBoolean("pref_key_enable_venetia_magazine_info_sheet", false)

        val isVenetiaSubscriptionsEnabled: Boolean
            get() = SettingsPreferences.settingsPreferences.getBoolean("pref_key_enable_venetia_magazine_subscriptions", false)

        /**
         * Editing the user's own profile topics in the custom feed editor instead of the topic
         * sheet; part of the Custom Feeds features, so it is on with them.
         */
        val editFlipboardSetting = FeatureSetting { isCustomFeedsEnabled }

        /**
         * False until the master switch has been turned on; the TOC reader and the FeatureSetting
         * above both depend on it.
         */
        val isCustomFeedsEnabled: Boolean
            get() = SettingsPreferences.settingsPreferences.getBoolean("pref_key_enable_custom_feeds_features", false)

        /**
         * Needs both flags. With the master switch off this is false even though the TOC key
         * defaults to true; with it on and the TOC key never set, it is true.
         */
        val isCustomFeedsTocEnabled: Boolean
            get() = isCustomFeedsEnabled &&
                    SettingsPreferences.settingsPreferences.getBoolean("pref_key_show_custom_feeds_in_toc", true)

    }
}

/** A feature switch that is read when it is asked. */
fun interface FeatureSetting {
    /**
     * For the companion's FeatureSetting, each call re-runs its lambda and so re-reads
     * isCustomFeedsEnabled.
     */
    fun isEnabled(): Boolean
}
