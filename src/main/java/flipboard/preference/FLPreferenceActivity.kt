/*
 * Hosts the settings screens in one fragment container under a toolbar. launch opens the main
 * screen, and launchForScreen passes a TargetScreen ordinal as an extra. onCreate maps that
 * ordinal to a toolbar title and a starting fragment, and adds the fragment only on a fresh start.
 * Preference clicks that name a fragment push it onto the back stack with the preference title as
 * the entry name. On the main screen, a back stack listener calls updateTitle to show that name,
 * and the title is saved and restored across recreation.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.ads2.LocationHelper
import app.settings.AccountSettingsFragment
import app.settings.ContentGuideSettingsFragment
import app.settings.DataSaverSettingsFragment
import app.settings.PushNotificationsFragment
import app.settings.PreferenceActivityCallbacks
import app.settings.SettingsFragment
import app.settings.WidgetSettingsFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.AppResources
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.usage.UsageEvent

class FLPreferenceActivity : FlipboardActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    private lateinit var toolbar: FLToolbar

    override fun getPageId(): String = "settings"

    /**
     * Back first pops a pushed settings fragment; the default back handling runs only when
     * popBackStackImmediate finds nothing to pop.
     */
    override fun handleBackPress(): Boolean = supportFragmentManager.popBackStackImmediate() || super.handleBackPress()

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat,
                                           pref: Preference): Boolean {
        // The !! throws if the clicked preference names no fragment class.
        val fragment = supportFragmentManager.fragmentFactory.instantiate(
                classLoader,
            pref.fragment!!
        )
        fragment.arguments = pref.extras
        // The title string becomes the back stack entry name, which updateTitle reads back to set
        // the toolbar title.
        supportFragmentManager.beginTransaction()
            .replace(AppResources.Id.fragment_container, fragment)
            .addToBackStack(pref.title.toString()).commit()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes every activity result to LocationHelper, tagged "settings", so it can handle
        // results of the location permission flow.
        LocationHelper.onLocationPermissionActivityResult(
            this, requestCode, resultCode, "settings"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources.layout.fragment_container_with_toolbar_background_default)

        toolbar = findViewById(AppResources.Id.toolbar)
        toolbar.resetTitleLayout()
        setSupportActionBar(toolbar)

        // A missing extra defaults to Main's ordinal, and an out-of-range ordinal gives null from
        // getOrNull. For example, ordinal 9 yields null and falls into both else branches, so it
        // behaves like Main.
        val targetScreen = TargetScreen.entries.getOrNull(intent.extras?.getInt(
            EXTRA_TARGET_SCREEN, TargetScreen.Main.ordinal) ?: TargetScreen.Main.ordinal)

        // Only the else branch registers the back stack listener, so on the other screens this
        // activity does not change the title when fragments are pushed.
        when (targetScreen) {
            TargetScreen.PushNotifications ->
                toolbar.setTitle(AppResources.string.settings_manage_notifications_title)

            TargetScreen.Account ->
                toolbar.setTitle(AppResources.string.flipboard_account_settings_title)

            TargetScreen.Widget ->
                toolbar.setTitle(AppResources.string.widget_settings)

            TargetScreen.ReduceDataUsage ->
                toolbar.setTitle(AppResources.string.settings_mobile_data)

            TargetScreen.RegionalEditions ->
                toolbar.setTitle(AppResources.string.settings_content_guide_title)

            else -> {
                toolbar.setTitle(AppResources.string.settings_vc_title)
                // Keep the toolbar title in sync with the topmost back stack entry
                supportFragmentManager.addOnBackStackChangedListener(PreferenceActivityCallbacks(this))
            }
        }

        // The starting fragment and the enter usage event come only on a fresh start; after
        // recreation the fragment manager restores its fragments, and only the saved title is
        // reapplied.
        if (savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(
                AppResources.Id.fragment_container, when (targetScreen) {
                    TargetScreen.PushNotifications ->
                        PushNotificationsFragment()

                    TargetScreen.Widget ->
                        WidgetSettingsFragment()

                    TargetScreen.ReduceDataUsage ->
                        DataSaverSettingsFragment()

                    TargetScreen.RegionalEditions ->
                        ContentGuideSettingsFragment()

                    TargetScreen.Account ->
                        AccountSettingsFragment()

                    else ->
                        SettingsFragment()
                }
            )
            fragmentTransaction.commit()

            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
                .submit()
        } else {
            toolbar.setTitle(savedInstanceState.getCharSequence(STATE_KEY_TITLE))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the current title, which may come from a back stack entry name, so the else branch
        // of onCreate can restore it.
        outState.putCharSequence(STATE_KEY_TITLE, toolbar.title)
    }

    /**
     * Intents carry the ordinal, not the name, so the order of these entries decides which screen
     * each extra value opens.
     */
    enum class TargetScreen {
        Main, Account, PushNotifications, Widget, ReduceDataUsage, RegionalEditions
    }

    companion object {
        private const val EXTRA_TARGET_SCREEN = "extra_target_screen"

        private const val STATE_KEY_TITLE = "saved_state_title"

        /** Sets the toolbar title of [activity] to its topmost back stack entry's name (the main title at the bottom). */
        @JvmStatic
        fun updateTitle(activity: FLPreferenceActivity) = with(activity) {
                    // Example: with two pushed screens the count is 2, so the entry at index 1,
                    // the latest push, supplies the title.
                    val backStackEntryCount = supportFragmentManager.backStackEntryCount
                    if (backStackEntryCount == 0) {
                        toolbar.setTitle(AppResources.string.settings_vc_title)
                    } else {
                        val backStackEntry = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
                        toolbar.setTitle(backStackEntry.name)
                    }
        }

        @JvmStatic
        fun launch(context: Context) {
            val intent = Intent(context, FLPreferenceActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }

        @JvmStatic
        fun launchForScreen(context: Context, targetScreen: TargetScreen) {
            val intent = Intent(context, FLPreferenceActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // onCreate turns this ordinal back into a TargetScreen with getOrNull.
                putExtra(EXTRA_TARGET_SCREEN, targetScreen.ordinal)
            }
            context.startActivity(intent)
        }
    }
}
