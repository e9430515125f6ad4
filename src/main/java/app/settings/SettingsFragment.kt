/*
 * Builds the settings screen in code instead of from XML. onCreatePreferences adds seven
 * categories in a fixed order: account, notifications, display, content, data, about and internal
 * tools. Rows either open a sub-fragment or intent, or run a click listener. Rows whose summary
 * mirrors a stored value carry a key so that prefListener can find them and refresh their summary
 * when another screen changes the value. The notification switch is not stored at all; its state
 * is re-read from the OS permission at build time, in onResume and in the permission launcher's
 * callback. The content guide subscription and the two preference listeners are created in
 * onCreate and released in onDestroy.
 */
package app.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import androidx.preference.TwoStatePreference
import androidx.preference.PreferenceFragmentCompat
import app.ads2.DayNightThemeManager
import app.ads2.LocationHelper
import app.ads2.HelpshiftHelper
import app.ads2.Navigation
import app.ads2.setTitleRes
import app.feed.text.PermissionUtils
import app.feed.text.PreferenceDelegates
import app.privacy.PrivacySettingsManager
import app.rx.ApiSubscriber
import dialog.AlertDialogBuilder
import app.math.applySchedulers
import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.core.R
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.PreferenceWithContextualHelp
import flipboard.service.ConfigManager
import flipboard.service.ContentGuideRepository
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import flipboard.toolbox.usage.UsageEvent

class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Created as a property, so it exists from construction, before any tap on the switch can use
     * it. Its callback receives the grant result and writes it straight to the switch. If no
     * switch exists (below API 33), the safe cast yields null and nothing happens.
     */
    private val permissionLauncher = PermissionUtils.registerPermissionLauncherFragment(this) { hasPermission ->
        (findPreference<Preference>("pref_key_push_notifications_toggle") as? TwoStatePreference)?.let {
            updatePushToggle(it, hasPermission)
        }
    }

    companion object {
        /**
         * Persisted in settingsPreferences. The default of 0 means a prompt has never been shown,
         * so the first eligible call always passes the cooldown check unless the cooldown is
         * longer than the current epoch time.
         */
        private var pushNotificationsPermissionDialogLastSeenMillis: Long by PreferenceDelegates.longPref(SettingsPreferences.settingsPreferences, "pref_key_push_notifications_permission_dialog_last_seen", 0L)

        /**
         * Returns true only when a permission request was actually started. Both early exits
         * return false without touching the stored timestamp.
         */
        fun Activity.requestNotificationPermission(requestPermissionLauncher: ActivityResultLauncher<String>): Boolean {
            // Only prompt on API 33+ while the permission is not granted yet.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || PermissionUtils.hasPermission(this, "android.permission.POST_NOTIFICATIONS")) return false
            // Respect the cooldown between two prompts.
            val now = System.currentTimeMillis()
            // Example: last seen at T with a cooldown of 86,400,000 ms. A call at T + 3,600,000 is
            // before T + 86,400,000, so it returns false. A call at T + 90,000,000 goes on to
            // prompt.
            if (now < pushNotificationsPermissionDialogLastSeenMillis + ConfigManager.config().pushNotificationPermissionDialogCooldownMillis) return false

            // Update the seen time to now.
            pushNotificationsPermissionDialogLastSeenMillis = now
            // The timestamp is written before this request, so the cooldown starts even if the
            // user dismisses the system dialog without answering.
            PermissionUtils.requestPermission(this, "android.permission.POST_NOTIFICATIONS", requestPermissionLauncher)
            return true
        }

        /** At start-up: asks for the notification permission when it is due; true when a prompt was asked for. */
        fun shouldShowPushPrompt(activity: Activity, requestPermissionLauncher: ActivityResultLauncher<String>): Boolean =
            activity.requestNotificationPermission(requestPermissionLauncher)
    }

    // Summary of the content guide preference, also used by ConfigGuideConsumer.
    internal fun getEditionName(): String = ContentGuideRepository.getCurrentEdition()?.displayName ?: getString(R.string.settings_content_guide_none)

    /**
     * The category is always added. Its rows depend on sign-in state and tablet mode, as the
     * comment below states.
     */
    private fun addAccountCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(R.string.settings_account_options)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        // A signed-out user sees the create, login and erase rows. Otherwise the user sees the
        // account and connected-accounts rows. On tablets a signed-out user gets an empty category.
        val signedIn = FlipboardManager.instance.user.isLoggedIn
        if (!signedIn) {
            if (!FlipboardManager.instance.isTabletMode) {
                //create an account
                val createAccountPreference = Preference(context).apply {
                    setTitle(R.string.fl_account_create_button_title)
                    setSummary(R.string.fl_account_signup_subheader)
                    setOnPreferenceClickListener { showLogin(false); true }
                    isIconSpaceReserved = false
                }
                category.addPreference(createAccountPreference)

                //login
                val loginPreference = Preference(context).apply {
                    setTitle(R.string.login_button)
                    setSummary(R.string.fl_account_login_subheader)
                    setOnPreferenceClickListener { showLogin(true); true }
                    isIconSpaceReserved = false
                }
                category.addPreference(loginPreference)

                //erase
                val erasePreference = Preference(context).apply {
                    setTitle(R.string.erase_content_and_settings_row_title)
                    setOnPreferenceClickListener {
                        // An enter event is logged when the row is tapped, before the dialog is
                        // shown. The matching exit event is logged when the dialog closes.
                        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert).apply {
                            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
                            submit(true)
                        }
                        // Captured by both dialog callbacks. The dismiss listener reports success
                        // 1 only if the positive button ran before the dialog closed; cancel or
                        // back reports 0.
                        var erased = false
                        AlertDialogBuilder(context)
                                .setTitleRes(R.string.erase_content_and_settings_prompt_title)
                                .setMessage(R.string.erase_content_and_settings_prompt_message)
                                .setPositiveButton(R.string.erase_content_and_settings_prompt_accept) { _, _ ->
                                    erased = true
                                    // Passes the fragment's current activity, which is null if the
                                    // fragment has been detached.
                                    FlipboardManager.instance.resetSettings(activity)
                                }
                                .setNegativeButton(R.string.cancel_button, null)
                                .setOnDismissListener {
                                    UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert).apply {
                                        set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
                                        set(UsageEvent.CommonEventData.success, if (erased) 1 else 0)
                                        submit(true)
                                    }
                                }
                                .show()
                        // Returning true marks the tap as handled by this listener.
                        true
                    }
                    isIconSpaceReserved = false
                }
                category.addPreference(erasePreference)
            }
        }
        else {
            //flipboard account
            val flipboardPreference = Preference(context).apply {
                setTitle(R.string.flipboard_account_title)
                // Setting fragment makes the preference framework open AccountSettingsFragment on
                // tap; no click listener is needed.
                fragment = AccountSettingsFragment::class.java.name
                isIconSpaceReserved = false
            }
            category.addPreference(flipboardPreference)

            //connected accounts
            val connectedPreference = Preference(context).apply {
                setTitle(R.string.connected_accounts)
                intent = GenericFragmentActivity.createIntent(context, getString(R.string.connected_accounts), 2, "settings", 1)
                isIconSpaceReserved = false
            }
            category.addPreference(connectedPreference)
        }
    }

    /**
     * Does nothing unless the host is a FlipboardActivity, because startLogin takes that type.
     */
    private fun showLogin(isLoginOnly: Boolean) {
        val activity = activity
        if (activity is FlipboardActivity) {
            // isLoginOnly is true for the login row and false for the create-account row; the rest
            // of the arguments are the same for both rows.
            AccountLoginActivity.startLogin(activity, "settings", null, isLoginOnly, false, false, false, requestCode = 1337) { loginResult ->
                val context = context
                // context is read again inside the callback because the fragment may be detached
                // by the time the login result arrives; a failed login or a null context leaves
                // the screen as it is.
                if (context != null && loginResult.isSuccessful) {
                    val intent = LaunchActivity.createIntent(context, "settings")
                    // NEW_TASK together with CLEAR_TASK empties the current task, so the app
                    // starts again from LaunchActivity for the signed-in user and no old screens
                    // stay on the back stack.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            }
        }
    }

    private fun addNotificationCategory(context: Context, screen: PreferenceScreen) {
        // Has no title; zeroMargins and the missing title set this category apart from the others
        // on the screen.
        val category = FLPreferenceCategory(context).apply {
            zeroMargins = true
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        //push notifications
        if (ConfigManager.config().pushNotificationSettingsGrouped != null && FlipboardManager.instance.user.pushSettings != null) {
            // Added only when the config defines grouped push settings and the user has push
            // settings loaded; if either is null the row is left out.
            val notificationsPreference = PreferenceWithContextualHelp(context, "537").apply {
                setTitle(R.string.settings_manage_notifications_title)
                fragment = PushNotificationsFragment::class.java.name
                isIconSpaceReserved = false
            }
            category.addPreference(notificationsPreference)
        }

        //push notifications toggle
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val preference = SwitchPreferenceCompat(context).apply {
                key = "pref_key_push_notifications_toggle"
                // Not persisted: the checked state always comes from the OS permission through
                // updatePushToggle, never from stored preferences.
                isPersistent = false
                setTitle(R.string.settings_notifications_title)
                updatePushToggle(this, PermissionUtils.hasPermission(context, "android.permission.POST_NOTIFICATIONS"))
                setOnPreferenceClickListener {
                    // The framework flips the switch before calling this listener, so isChecked is
                    // already the state the user tapped to.
                    if (isChecked) {
                        // When requestPermission returns true, the final state is set by the
                        // permissionLauncher callback once the system dialog answers.
                        if (!PermissionUtils.requestPermission(requireActivity(), "android.permission.POST_NOTIFICATIONS", permissionLauncher)) {
                            //revert toggle and show error
                            isChecked = !isChecked
                            AlertDialogBuilder(context).apply {
                                setTitleRes(R.string.push_notifications_permission_reenable_error_title)
                                setMessage(R.string.push_notifications_permission_reenable_error_message)
                                setPositiveButton(R.string.close_app_button) { _, _ -> AppRestarter.restartApp(context) }
                                setNegativeButton(R.string.restart_dialog_button_later, null)
                                show()
                            }
                        }
                    }
                    else {
                        // Turning the switch off calls updatePushToggle with false directly, so
                        // the off summary appears at once.
                        PermissionUtils.revokePermissionOnKill(context, "android.permission.POST_NOTIFICATIONS")
                        updatePushToggle(this@apply, false)
                    }
                    // The listener always returns true, so every tap counts as handled, whatever
                    // branch ran.
                    true
                }
                isIconSpaceReserved = false
            }
            category.addPreference(preference)
        }

        //widgets
        val preference = Preference(context).apply {
            setTitle(R.string.widget_settings)
            fragment = WidgetSettingsFragment::class.java.name
            isIconSpaceReserved = false
        }
        category.addPreference(preference)

        //manage privacy settings
        val privacy = PrivacySettingsManager
        // Shown when either condition holds. If do-not-sell is required, its title wins even when
        // privacy settings also exist.
        if (privacy.isDoNotSellRequired() || privacy.hasPrivacySettings()) {
            val preference = Preference(context).apply {
                setTitle(if (privacy.isDoNotSellRequired()) R.string.do_not_sell_my_info else R.string.privacy_settings_title)
                setOnPreferenceClickListener {
                    val activity = activity
                    // Does nothing when the host is not a FlipboardActivity.
                    if (activity is FlipboardActivity) {
                        PrivacySettingsManager.openPrivacySettings(activity)
                    }
                    true
                }
                isIconSpaceReserved = false
            }
            category.addPreference(preference)
        }
    }

    /**
     * Used from three places: building the switch, the permission launcher callback and onResume.
     * An unchecked switch shows the prompt text as its summary; a checked one shows none.
     */
    private fun updatePushToggle(preference: TwoStatePreference, isChecked: Boolean) {
        preference.isChecked = isChecked
        if (preference.isChecked) {
            preference.summary = null
        }
        else {
            preference.setSummary(R.string.prompt_message_v2)
        }
    }

    /** The content guide's updates that keep the edition summary current; disposed in onDestroy. */
    private var guideUpdates: ApiSubscriber<*>? = null

    /**
     * Keyed by SharedPreferences key. Each branch refreshes the summary of one row from the same
     * source that row used when it was built. findPreference returns null for a row that was not
     * built, such as the display mode row on tablets and TV, and the safe call then skips the
     * update. Held in a field so the same instance can be unregistered in onDestroy.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "cache_size" -> findPreference<Preference>("pref_key_content_cache")?.summary = CacheSettingsFragment.getSummary()
            "cache_location" -> findPreference<Preference>("pref_key_content_cache")?.summary = CacheSettingsFragment.getSummary()
            "mobile_data" -> findPreference<Preference>("pref_key_reduce_data_usage")?.setSummary(DataSaverSettingsFragment.summary())
            "pref_key_ngl_toggle" -> findPreference<Preference>("pref_key_display_mode")?.setSummary(ReaderModeFragment.currentDisplayNameResId())
            "pref_key_day_night_mode" -> findPreference<Preference>("pref_key_display_theme")?.setSummary(DayNightThemeManager.getSavedMode().displayNameResId)
        }
    }

    private fun addDisplayCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(R.string.settings_display_options)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        // The display-mode row exists only on phones that are not TV devices; prefListener handles
        // its absence.
        if (!FlipboardManager.instance.isTabletMode && !FlipboardManager.instance.isTvDevice) {
            //flipboard mode
            val reducedModePreference = Preference(context).apply {
                // The key lets prefListener find this row when pref_key_ngl_toggle changes.
                key = "pref_key_display_mode"
                isPersistent = false
                setTitle(R.string.feed_display_setting_mode)
                setSummary(ReaderModeFragment.currentDisplayNameResId())
                fragment = ReaderModeFragment::class.java.name
                isIconSpaceReserved = false
            }
            category.addPreference(reducedModePreference)
        }

        //item display mode
        val itemDisplayModePreference = PreferenceWithContextualHelp(context, "1583").apply {
            setTitle(R.string.item_display_mode_setting)
            setSummary(ItemDisplayModeSettingsFragment.summaryValue())
            fragment = ItemDisplayModeSettingsFragment::class.java.name
            isIconSpaceReserved = false
        }
        category.addPreference(itemDisplayModePreference)

        //theme
        val themePreference = Preference(context).apply {
            // The key lets prefListener update this summary when pref_key_day_night_mode changes.
            key = "pref_key_display_theme"
            isPersistent = false
            setTitle(R.string.theme_options_title)
            setSummary(DayNightThemeManager.getSavedMode().displayNameResId)
            fragment = OptionListFragment::class.java.name
            isIconSpaceReserved = false
        }
        category.addPreference(themePreference)

        //full screen
        val fullScreenPreference = CheckBoxPreference(context).apply {
            key = "fullscreen"
            setTitle(R.string.settings_full_screen)
            setDefaultValue(false)
            // The new checked value is saved before this listener runs, so updateFullScreenMode
            // sees the state the user just chose.
            setOnPreferenceClickListener {
                val activity = activity
                if (activity is FlipboardActivity) {
                    activity.updateFullScreenMode()
                }
                true
            }
            isIconSpaceReserved = false
        }
        category.addPreference(fullScreenPreference)
    }

    private fun addContentCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(R.string.content_options)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        //muted authors
        val mutedAuthorsPreference = Preference(context).apply {
            setTitle(R.string.settings_muted_authors_title)
            // Kept as a local function so the summary can be rebuilt when MuteActivity returns.
            // Example: a count of 0 shows the none text, 1 the singular format, and 5 the plural
            // format with 5.
            fun setMutedSummary() {
                summary = run {
                    val mutedCount = FlipboardManager.instance.user.userState.state.getMuteCount()
                    when (mutedCount) {
                        0 -> getString(R.string.settings_muted_authors_none)
                        1 -> getString(R.string.settings_muted_authors_singular_format, 1)
                        else -> getString(R.string.settings_muted_authors_plural_format, mutedCount)
                    }
                }
            }
            setMutedSummary()
            setOnPreferenceClickListener {
                val activity = activity
                if (activity is FlipboardActivity) {
                    // The result codes and data are ignored; any return from MuteActivity re-reads
                    // the mute count.
                    activity.startActivityForResult(Intent(context, MuteActivity::class.java), 1338) { _: Int, _: Int, _: Intent? ->
                        setMutedSummary()
                    }
                }
                true
            }
            isIconSpaceReserved = false
        }
        category.addPreference(mutedAuthorsPreference)

        //blocked people
        val blockedAuthorsPreference = Preference(context).apply {
            setTitle(R.string.blocked_people)
            intent = Intent(context, ManageBlockedUsersActivity::class.java)
            isIconSpaceReserved = false
        }
        category.addPreference(blockedAuthorsPreference)

        //add local
        if (activity is FlipboardActivity && LocationHelper.isFlagged()) {
            val locationPreference = Preference(context).apply {
                setTitle(R.string.settings_add_local_content_title)
                setOnPreferenceClickListener {
                    LocationHelper.promptForLocation(activity as FlipboardActivity, "settings")
                    // Returns false, so this listener does not mark the tap as handled.
                    false
                }
                isIconSpaceReserved = false
            }
            category.addPreference(locationPreference)
        }

        // content guide
        val contentGuidePreference = PreferenceWithContextualHelp(context, "394").apply {
            setTitle(R.string.settings_content_guide_title)
            fragment = ContentGuideSettingsFragment::class.java.name
            // Shows the edition in force, and keeps the summary updated from guideUpdates, which the
            // guide loaded here fires. ConfigGuideConsumer receives both the preference and this
            // fragment, and getEditionName supplies the summary text.
            summary = getEditionName()
            // Stored so onDestroy can dispose it. The subscription is made on the line before the
            // load is started. The load's own result goes to a bare ApiSubscriber, so the summary
            // changes only through this stream.
            guideUpdates = ContentGuideRepository.getGuideUpdates().applySchedulers().doOnNext(ConfigGuideConsumer(this, this@SettingsFragment)).subscribeWith(ApiSubscriber())
            ContentGuideRepository.loadContentGuide().applySchedulers().subscribe(ApiSubscriber())
            isIconSpaceReserved = false
        }
        category.addPreference(contentGuidePreference)
    }

    private fun addDataCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(R.string.settings_advanced_title)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        val mobileDataPreference = Preference(context).apply {
            // The key lets prefListener refresh this summary when mobile_data changes.
            key = "pref_key_reduce_data_usage"
            isPersistent = false
            setTitle(R.string.settings_mobile_data)
            setSummary(DataSaverSettingsFragment.summary())
            fragment = DataSaverSettingsFragment::class.java.name
            isIconSpaceReserved = false
        }
        category.addPreference(mobileDataPreference)

        //content cache
        val cachePreference = PreferenceWithContextualHelp(context, "550").apply {
            // The key lets prefListener refresh this summary when cache_size or cache_location
            // changes.
            key = "pref_key_content_cache"
            isPersistent = false
            setTitle(R.string.settings_content_cache)
            summary = CacheSettingsFragment.getSummary()
            fragment = CacheSettingsFragment::class.java.name
            isIconSpaceReserved = false
        }
        category.addPreference(cachePreference)
    }

    private fun addAboutCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(R.string.settings_about_title)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        //help and contact
        Preference(context).apply {
            setTitle(R.string.settings_help_and_contact_us_title)
            setOnPreferenceClickListener {
                // When the fragment has no activity, the tap does nothing but is still reported as
                // handled.
                activity?.let { HelpshiftHelper.showFaq(it) }
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        //about screen
        val aboutPreference = Preference(context).apply {
            setTitle(R.string.about_vc_title)
            // Built as the app title, a space, the version, a comma and space, then the build,
            // from FlipboardManager at build time.
            this.summary = getString(R.string.flipboard_app_title) + " " + FlipboardManager.instance.version + ", " + FlipboardManager.instance.appBuild
            intent = Intent(context, AboutActivity::class.java)
            isIconSpaceReserved = false
        }
        category.addPreference(aboutPreference)

        //privacy policy
        val policyPreference = Preference(context).apply {
            setTitle(R.string.about_screen_privacy_policy)
            setOnPreferenceClickListener {
                // The URL is read from the current config on each tap, not when the row is built.
                Navigation.openUrlFragment(context, getString(R.string.about_screen_privacy_policy), ConfigManager.config().privacyPolicyURLString, "settings")
                true
            }
            isIconSpaceReserved = false
        }
        category.addPreference(policyPreference)
    }

    private fun addFlipsterCategory(context: Context, screen: PreferenceScreen) {
        // Non-internal builds get no category at all, so every row below depends on this check.
        if (!FlipboardManager.instance.isInternalBuild) return

        // On an internal build the category holds six rows in this order: Tools, Edu & Hints, Ads,
        // Labs, Experiments and Debug Logs.
        PreferenceCategory(context).apply {
            setTitle(R.string.settings_header_flipster)
            isIconSpaceReserved = false
            screen.addPreference(this)
        }.also {category ->
            if (FlipboardManager.instance.isInternalBuild) {
                category.addPreference(Preference(context).apply {
                    title = "Tools"
                    fragment = InternalToolsFragment::class.java.name
                    isIconSpaceReserved = false
                })
                category.addPreference(Preference(context).apply {
                    title = "Edu & Hints"
                    fragment = ResetEduFragment::class.java.name
                    isIconSpaceReserved = false
                })
            }

            category.addPreference(Preference(context).apply {
                title = "Ads"
                fragment = AdSettingsFragment::class.java.name
                isIconSpaceReserved = false
            })

            if (FlipboardManager.instance.isInternalBuild) {
                category.addPreference(Preference(context).apply {
                    title = "Labs"
                    fragment = FeatureSettingsFragment::class.java.name
                    isIconSpaceReserved = false
                })
                category.addPreference(Preference(context).apply {
                    title = "Experiments"
                    fragment = SearchTopicsOverrideFragment::class.java.name
                    isIconSpaceReserved = false
                })
                category.addPreference(Preference(context).apply {
                    title = "Debug Logs"
                    fragment = FlogSettingsFragment::class.java.name
                    isIconSpaceReserved = false
                })
            }
        }
    }

    /**
     * super.onCreate calls this method, so it runs before the listeners are registered in
     * onCreate.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any row is created, so persistent rows such as fullscreen read and write the
        // flipboard_settings file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val root = preferenceManager.createPreferenceScreen(context)

        // The order of these calls is the order in which the categories appear on screen.
        addAccountCategory(context, root)
        addNotificationCategory(context, root)
        addDisplayCategory(context, root)
        addContentCategory(context, root)
        addDataCategory(context, root)
        addAboutCategory(context, root)
        addFlipsterCategory(context, root)

        // The root is attached only after all rows are added, so the screen is shown complete.
        preferenceScreen = root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both stores are watched because the keys handled by prefListener may be saved in either
        // of them.
        SettingsPreferences.settingsPreferences.registerOnSharedPreferenceChangeListener(prefListener)
        SettingsPreferences.userPreferences.registerOnSharedPreferenceChangeListener(prefListener)
    }

    override fun onDestroy() {
        // Stops guide updates from reaching a preference that belongs to a destroyed fragment. The
        // call is skipped if the subscription was never created.
        guideUpdates?.dispose()
        // Unregisters the same listener instance from the same two stores it was registered with
        // in onCreate.
        SettingsPreferences.settingsPreferences.unregisterOnSharedPreferenceChangeListener(prefListener)
        SettingsPreferences.userPreferences.unregisterOnSharedPreferenceChangeListener(prefListener)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The permission can change in system settings while the screen is in the background, so
        // the switch is re-read from the OS each time the fragment resumes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (findPreference<Preference>("pref_key_push_notifications_toggle") as? TwoStatePreference)?.let {
                updatePushToggle(it, PermissionUtils.hasPermission(requireContext(), "android.permission.POST_NOTIFICATIONS"))
            }
        }
    }
}
