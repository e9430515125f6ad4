package flipboard.preference

import android.os.Looper
import android.view.WindowManager
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import app.ads2.SignInManager
import app.settings.ContentGuideSettingsFragment
import app.settings.MagazineSubscriptionFragment
import app.settings.PushNotificationsFragment
import app.settings.SettingsFragment
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * J19: the full-screen setting switched on in the settings screen is kept: a later settings screen shows it on and applies it.
 * The edition chosen under "Edition" brings that edition's guide from the stand-in, and the row names it. The
 * notification settings list the magazines whose notifications the user gets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    private fun openSettings(): Pair<FLPreferenceActivity, CheckBoxPreference> {
        val activity = Robolectric.buildActivity(FLPreferenceActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment
        return activity to fragment.findPreference<CheckBoxPreference>("fullscreen")!!
    }

    private fun FLPreferenceActivity.isFullScreen() =
        window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0

    /** A user who has come through the start has a synced state (muted authors ...): here, one who signed in. */
    private fun signIn() {
        SignInManager.login("rita@example.com", "reading123", null, true, object : SignInManager.SignInListener {
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) {}
            override fun onSignedIn(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) {}
        })
        waitFor("the user's state") { FlipboardManager.instance.user.userState != null }
    }

    private fun PreferenceGroup.all(): List<Preference> =
        (0 until preferenceCount).map { getPreference(it) }.flatMap { listOf(it) + ((it as? PreferenceGroup)?.all() ?: emptyList()) }

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun chosenEditionIsShown() {
        signIn()
        val (activity, _) = openSettings()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment
        val edition = settings.preferenceScreen.all().first { it.title == activity.getString(R.string.settings_content_guide_title) }
        waitFor("the edition in force") { edition.summary == "English" }

        edition.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val editions = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ContentGuideSettingsFragment
        assertEquals(listOf("English", "Deutsch", "Français"), editions.preferenceScreen.all().map { it.title.toString() })
        editions.preferenceScreen.all().first { it.title == "Deutsch" }.performClick()
        // The German guide comes from the stand-in, with Deutsch as its current edition.
        waitFor("the German guide") { edition.summary == "Deutsch" }
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Deutsch", (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment)
            .preferenceScreen.all().first { it.title == activity.getString(R.string.settings_content_guide_title) }.summary)
    }

    @Test
    fun magazineSubscriptionsAreListed() {
        signIn()
        SettingsPreferences.settingsPreferences.edit().putBoolean("pref_key_enable_venetia_magazine_subscriptions", true).commit()
        val app = RuntimeEnvironment.getApplication()
        FLPreferenceActivity.launchForScreen(app, FLPreferenceActivity.TargetScreen.PushNotifications)
        val activity = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as PushNotificationsFragment
        val magazines = notifications.findPreference<Preference>("pref_key_magazine_page_link")!!
        waitFor("the subscriptions") { magazines.summary == activity.getString(R.string.push_notification_settings_magazines_summary, 1) }
        magazines.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as MagazineSubscriptionFragment
        assertEquals(listOf("Tech Picks"), list.preferenceScreen.all().map { it.title.toString() })
    }

    @Test
    fun fullScreenSettingIsKept() {
        signIn()
        val (first, fullScreen) = openSettings()
        assertFalse(fullScreen.isChecked)
        assertFalse(first.isFullScreen())
        fullScreen.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(first.isFullScreen())
        first.finish()

        val (second, keptFullScreen) = openSettings()
        assertTrue(keptFullScreen.isChecked)
        assertTrue(second.isFullScreen())
    }
}
