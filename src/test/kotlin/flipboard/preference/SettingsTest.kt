package flipboard.preference

import android.os.Looper
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceGroup
import androidx.preference.SwitchPreferenceCompat
import app.ads2.SignInManager
import app.settings.SettingsFragment
import com.flipboard.composeBridge.SocialTestSupport.server
import com.flipboard.composeBridge.SocialTestSupport.signIn
import com.flipboard.composeBridge.SocialTestSupport.waitFor
import flipboard.core.R
import flipboard.service.FlipboardManager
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
import java.time.Duration

/** J19: the full-screen setting switched on in the settings screen is kept: a later settings screen shows it on and applies it. */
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

    @Test
    fun fullScreenSettingIsKept() {
        // A user who has come through the start has a synced state (muted authors ...): here, one who signed in.
        SignInManager.login("rita@example.com", "reading123", null, true, object : SignInManager.SignInListener {
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) {}
            override fun onSignedIn(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) {}
        })
        val end = System.currentTimeMillis() + 10_000
        while (FlipboardManager.instance.user.userState == null) {
            assertTrue("the user's state did not load", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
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

    /** The settings screen [target] as the app opens it, with its switches. */
    private fun openScreen(target: FLPreferenceActivity.TargetScreen): Pair<org.robolectric.android.controller.ActivityController<FLPreferenceActivity>, List<SwitchPreferenceCompat>> {
        FLPreferenceActivity.launchForScreen(RuntimeEnvironment.getApplication(), target)
        val controller = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container) as androidx.preference.PreferenceFragmentCompat
        fun switches(group: PreferenceGroup): List<SwitchPreferenceCompat> = (0 until group.preferenceCount).map { group.getPreference(it) }
            .flatMap { if (it is PreferenceGroup) switches(it) else listOfNotNull(it as? SwitchPreferenceCompat) }
        return controller to switches(fragment.preferenceScreen)
    }

    private fun heldState() = server("v1/social/getState")

    @Test
    fun pushSettingsAndTheirDefaultsReachTheServer() {
        signIn()
        waitFor("the user's state") { FlipboardManager.instance.user.userState != null }
        val revision = heldState()["revision"].asInt
        // The switches start from the config's defaults.
        val (screen, switches) = openScreen(FLPreferenceActivity.TargetScreen.PushNotifications)
        val likes = switches.single { it.title == "Likes of your stories" }
        assertTrue(likes.isChecked)
        likes.performClick()
        screen.pause().stop().destroy()
        waitFor("the changed push setting on the server") { heldState()["revision"].asInt > revision }
        val held = heldState().getAsJsonObject("state").getAsJsonObject("data").getAsJsonObject("pushNotificationSettings")
        assertEquals(false, held["notify_likes"].asBoolean)
        assertEquals(true, held["notify_comments"].asBoolean)
    }

    @Test
    fun thePrivateSwitchShowsTheAccountsState() {
        signIn()
        val (_, switches) = openScreen(FLPreferenceActivity.TargetScreen.Account)
        val private = switches.single { it.title == RuntimeEnvironment.getApplication().getString(R.string.privacy_settings_switch_title) }
        assertFalse(private.isChecked)
        private.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the private account") { FlipboardManager.instance.user.privateAccount && server("v1/flipboard/userInfo")["privateProfile"]?.asBoolean == true }
        assertTrue(private.isChecked)
        assertTrue(private.isEnabled)
    }
}
