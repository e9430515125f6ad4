/*
 * Drives the settings screens in Robolectric for a signed-in or signed-out user and checks what
 * they show and what they store, both locally and on the server. Most tests open
 * FLPreferenceActivity through openSettings or openScreen, find the fragment in
 * R.id.fragment_container, click preferences, and idle the main looper so fragment transactions
 * and posted work run before the next lookup. A screen reached from a click is built from the
 * intent that the click recorded, because Robolectric records started activities and does not
 * launch them. Rows sit inside categories, so they are found by walking groups recursively through
 * all() and switches(). Server-side results are polled with waitUntil or waitFor rather than
 * asserted at once.
 */
package flipboard.preference

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceGroup
import androidx.preference.SwitchPreferenceCompat
import androidx.preference.Preference
import app.settings.ContentGuideSettingsFragment
import app.settings.MagazineSubscriptionFragment
import app.settings.PushNotificationsFragment
import app.settings.SettingsFragment
import app.feed.text.QuitBroadcasts
import com.flipboard.composeBridge.SocialTestSupport
import com.flipboard.composeBridge.SocialTestSupport.server
import com.flipboard.composeBridge.SocialTestSupport.signIn
import com.flipboard.composeBridge.SocialTestSupport.waitFor
import flipboard.activities.AboutActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.service.FlipboardManager
import flipboard.start.ScreenTest
import flipboard.service.SettingsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The settings screen opens for a signed-out reader; the full-screen setting switched on there is kept: a later settings screen shows it on and
 * applies it. Blocked people lists and unblocks the users blocked at the server; it, Muted authors and the density
 * settings show their titles, and the density settings and the licenses page their content. The edition chosen under "Edition" brings that edition's guide from the stand-in,
 * and the row names it. The notification settings list the magazines whose notifications the user gets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest : ScreenTest() {
    /**
     * Builds the preference activity with no extras, which shows SettingsFragment in
     * R.id.fragment_container. Idling the main looper lets the fragment's preferences inflate
     * before the lookup. The !! fails the test at once if no preference has the key "fullscreen".
     */
    private fun openSettings(): Pair<FLPreferenceActivity, CheckBoxPreference> {
        val activity = Robolectric.buildActivity(FLPreferenceActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment
        return activity to fragment.findPreference<CheckBoxPreference>("fullscreen")!!
    }

    /**
     * Kotlin's infix and binds tighter than !=, so the flags are masked first. With
     * FLAG_FULLSCREEN set among other flags, the masked value is that flag and the result is true.
     * With the flag clear, the masked value is 0 and the result is false.
     */
    private fun FLPreferenceActivity.isFullScreen() =
        window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0

    /** A user who has come through the start has a synced state (muted authors ...): here, one who signed in. */
    private fun signInWithState() {
        // Signs in through ScreenTest, then polls until the user's state is non-null, since it
        // arrives after the sign-in returns.
        signInAsReader()
        waitUntil("the user's state") { FlipboardManager.instance.user.userState != null }
    }

    /**
     * Flattens the tree depth-first, with each preference followed by everything inside it. A
     * screen holding category C with rows A and B yields [C, A, B], so rows nested in categories
     * can be found by title.
     */
    private fun PreferenceGroup.all(): List<Preference> =
        (0 until preferenceCount).map { getPreference(it) }.flatMap { listOf(it) + ((it as? PreferenceGroup)?.all() ?: emptyList()) }

    @Test
    fun chosenEditionIsShown() {
        signInWithState()
        val (activity, _) = openSettings()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment
        // The row is matched by its title string read from resources, so it matches the shown
        // text; first throws if no row has it.
        val edition = settings.preferenceScreen.all().first { it.title == activity.getString(R.string.settings_content_guide_title) }
        // The summary names the edition in force, English, once it has loaded.
        waitUntil("the edition in force") { edition.summary == "English" }

        edition.performClick()
        // Idling lets the fragment replacement from the click commit, so the container then holds
        // the edition list.
        shadowOf(Looper.getMainLooper()).idle()
        val editions = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ContentGuideSettingsFragment
        // The list holds exactly these three editions in this order, with no group rows around
        // them.
        assertEquals(listOf("English", "Deutsch", "Français"), editions.preferenceScreen.all().map { it.title.toString() })
        editions.preferenceScreen.all().first { it.title == "Deutsch" }.performClick()
        // The German guide comes from the stand-in, with Deutsch as its current edition.
        waitUntil("the German guide") { edition.summary == "Deutsch" }
        // Going back pops the edition list and idling commits that. A fresh lookup of the
        // container then checks the row the user returns to, not the row object held above.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Deutsch", (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment)
            .preferenceScreen.all().first { it.title == activity.getString(R.string.settings_content_guide_title) }.summary)
    }

    @Test
    fun magazineSubscriptionsAreListed() {
        signInWithState()
        // commit() writes synchronously, so the switch is on before the notification screen is
        // built and reads its preferences.
        SettingsPreferences.settingsPreferences.edit().putBoolean("pref_key_enable_venetia_magazine_subscriptions", true).commit()
        val app = RuntimeEnvironment.getApplication()
        // launchForScreen starts the activity from the application, and Robolectric only records
        // that intent. The next line builds the activity from it, so the activity gets the same
        // target extras it would get on a device.
        FLPreferenceActivity.launchForScreen(app, FLPreferenceActivity.TargetScreen.PushNotifications)
        val activity = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as PushNotificationsFragment
        val magazines = notifications.findPreference<Preference>("pref_key_magazine_page_link")!!
        // The summary is the format string filled with a count of 1, so it matches only once the
        // one subscription has loaded.
        waitUntil("the subscriptions") { magazines.summary == activity.getString(R.string.push_notification_settings_magazines_summary, 1) }
        magazines.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as MagazineSubscriptionFragment
        // The subscription screen lists exactly one magazine, by title.
        assertEquals(listOf("Tech Picks"), list.preferenceScreen.all().map { it.title.toString() })
    }

    @Test
    fun fullScreenSettingIsKept() {
        // A signed-out reader, who has no saved state (muted authors ...).
        val (first, fullScreen) = openSettings()
        // The toolbar shows the screen's title.
        assertTrue(shownTexts(first.window.decorView, first.getString(R.string.settings_vc_title)).isNotEmpty())
        // The switch and the window both start with full screen off.
        assertFalse(fullScreen.isChecked)
        assertFalse(first.isFullScreen())
        fullScreen.performClick()
        // Idling runs the work the click posted; after that the window carries FLAG_FULLSCREEN.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(first.isFullScreen())
        // The first screen is finished before the second opens, so the second can only learn the
        // setting from what was stored.
        first.finish()

        val (second, keptFullScreen) = openSettings()
        assertTrue(keptFullScreen.isChecked)
        assertTrue(second.isFullScreen())
    }

    @Test
    fun blockedPeopleAreListedAndUnblocked() {
        SocialTestSupport.signIn()
        // Calls the server's block path for user 1002 as user 1001, so the list has someone to
        // show when the screen opens.
        SocialTestSupport.server("v1/social/block/1001?serviceUserid=1002&service=flipboard")
        val (settings, _) = openSettings()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment
        fragment.preferenceScreen.byTitle("Blocked people")!!.performClick()
        // The click only records the started intent on the settings activity; building from that
        // intent opens the blocked list as the app would.
        val controller = Robolectric.buildActivity(ManageBlockedUsersActivity::class.java, shadowOf(settings).nextStartedActivity).setup()
        val root = controller.get().window.decorView
        screen = root
        // The blocked user's name comes from the server, so the test polls until it is shown.
        waitUntil("the blocked user") { shownTexts(root, "Carl Curator").isNotEmpty() }
        assertTrue(shownTexts(root.findViewById<android.view.View>(R.id.toolbar), "Blocked people").isNotEmpty())
        // single fails unless exactly one Unblock button is on screen, matching the one blocked
        // user.
        all(root).filterIsInstance<Button>().single { it.text == "Unblock" }.performClick()
        // The screen is finished and paused before checking. The unblock is then confirmed only at
        // the server, by polling user 1001's block list until it has no items.
        controller.get().finish()
        controller.pause()
        waitUntil("the unblock") { SocialTestSupport.server("v1/social/blocks/1001?service=flipboard").getAsJsonArray("items").isEmpty }

        // Muted authors, from the same settings screen, has its title on the toolbar too.
        fragment.preferenceScreen.byTitle("Muted authors")!!.performClick()
        // Built from the intent recorded by the Muted authors click, as the blocked list was.
        val muted = Robolectric.buildActivity(MuteActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        screen = muted.window.decorView
        waitUntil("the muted authors title") { shownTexts(muted.findViewById<android.view.View>(R.id.toolbar), "Muted authors").isNotEmpty() }
    }

    @Test
    fun densityAndLicensesShowTheirContent() {
        SocialTestSupport.signIn()
        // A section's menu opens the density settings (SectionPresenter), for the cover stories when no section is named.
        val density = Robolectric.buildActivity(SettingsDensityActivity::class.java).setup().get()
        screen = density.window.decorView
        // The rows fill in after setup, so the test polls until both option texts appear among the
        // list's FLStaticTextView rows.
        waitUntil("the density rows") {
            all(density.findViewById<ListView>(R.id.settings_listview)).filterIsInstance<FLStaticTextView>().map { it.text.toString() }
                .containsAll(listOf("Everywhere", "Auto"))
        }
        assertTrue(shownTexts(density.findViewById<android.view.View>(R.id.toolbar), density.getString(R.string.settings_vc_title)).isNotEmpty())

        val (settings, _) = openSettings()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment
        fragment.preferenceScreen.byTitle("About")!!.performClick()
        // The About click and then the licenses click each record an intent, and the next activity
        // is built from it.
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        about.findViewById<android.view.View>(R.id.about_licenses).performClick()
        val licenses = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(about).nextStartedActivity).setup().get()
        // single fails unless the page holds exactly one WebView; its last loaded address is the
        // licenses asset.
        val page = shadowOf(all(licenses.window.decorView).filterIsInstance<WebView>().single()).lastLoadedUrl
        assertEquals("file:///android_asset/licenses.html", page)
        // Stripping the asset prefix turns the address back into a path under assets, so the file
        // the page shows is read directly.
        val html = licenses.assets.open(page.removePrefix("file:///android_asset/")).reader().readText()
        assertTrue(html.contains("<li>com.squareup.retrofit2:retrofit "))
    }

    @Test
    fun pinScreenTurnedDoesNotQuit() {
        val app = RuntimeEnvironment.getApplication()
        // Counts quit broadcasts sent on the local broadcast manager while the screen lives and is
        // recreated.
        var quits = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { quits++ }
        }, IntentFilter(QuitBroadcasts.ACTION_QUIT))
        // Opens GenericFragmentActivity with type 18 and the "settings" argument, exactly as
        // createIntent builds it.
        val pin = Robolectric.buildActivity(GenericFragmentActivity::class.java, GenericFragmentActivity.createIntent(app, null, 18, "settings")).setup()
        // A rotation recreates the screen.
        pin.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // The recreation must bring neither a quit broadcast nor finishing.
        assertEquals(0, quits)
        assertFalse(pin.get().isFinishing)
    }

    /** The settings screen [target] as the app opens it, with its switches. */
    private fun openScreen(target: FLPreferenceActivity.TargetScreen): Pair<org.robolectric.android.controller.ActivityController<FLPreferenceActivity>, List<SwitchPreferenceCompat>> {
        // Starts the target screen the way the app does and builds the activity from the recorded
        // intent. The controller is returned so that a test can take the screen through pause,
        // stop and destroy.
        FLPreferenceActivity.launchForScreen(RuntimeEnvironment.getApplication(), target)
        val controller = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container) as androidx.preference.PreferenceFragmentCompat
        // Collects only switch leaves, descending into groups without listing them. A category
        // with one switch and one checkbox gives just the switch.
        fun switches(group: PreferenceGroup): List<SwitchPreferenceCompat> = (0 until group.preferenceCount).map { group.getPreference(it) }
            .flatMap { if (it is PreferenceGroup) switches(it) else listOfNotNull(it as? SwitchPreferenceCompat) }
        return controller to switches(fragment.preferenceScreen)
    }

    /**
     * Reads the user's state as the server holds it; the revision and the state data below come
     * from it.
     */
    private fun heldState() = server("v1/social/getState")

    @Test
    fun pushSettingsAndTheirDefaultsReachTheServer() {
        signIn()
        waitFor("the user's state") { FlipboardManager.instance.user.userState != null }
        // The revision before the change; a higher revision later shows that the server took a new
        // state.
        val revision = heldState()["revision"].asInt
        // The switches start from the config's defaults.
        val (screen, switches) = openScreen(FLPreferenceActivity.TargetScreen.PushNotifications)
        val likes = switches.single { it.title == "Likes of your stories" }
        assertTrue(likes.isChecked)
        // Turns off the likes switch, which starts on. The screen is then taken down fully before
        // the server is polled.
        likes.performClick()
        screen.pause().stop().destroy()
        // Polls until the server's revision rises above the one read before the change.
        waitFor("the changed push setting on the server") { heldState()["revision"].asInt > revision }
        val held = heldState().getAsJsonObject("state").getAsJsonObject("data").getAsJsonObject("pushNotificationSettings")
        // The changed setting is off, and an untouched one keeps its default of on.
        assertEquals(false, held["notify_likes"].asBoolean)
        assertEquals(true, held["notify_comments"].asBoolean)
    }

    @Test
    fun thePrivateSwitchShowsTheAccountsState() {
        signIn()
        val (_, switches) = openScreen(FLPreferenceActivity.TargetScreen.Account)
        // Matched by the string resource, so it equals the switch's shown title.
        val private = switches.single { it.title == RuntimeEnvironment.getApplication().getString(R.string.privacy_settings_switch_title) }
        assertFalse(private.isChecked)
        // Turning the switch on asks for confirmation in a dialog; its positive button confirms.
        private.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until both the local user and the server's profile are private. The ?.asBoolean
        // keeps the wait false while the field is absent.
        waitFor("the private account") { FlipboardManager.instance.user.privateAccount && server("v1/flipboard/userInfo")["privateProfile"]?.asBoolean == true }
        // After confirmation the switch is on and still usable.
        assertTrue(private.isChecked)
        assertTrue(private.isEnabled)
    }
}
