package flipboard.preference

import android.os.Looper
import android.view.WindowManager
import androidx.preference.CheckBoxPreference
import app.ads2.SignInManager
import app.settings.SettingsFragment
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.start.ScreenTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** J19: the full-screen setting switched on in the settings screen is kept: a later settings screen shows it on and applies it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest : ScreenTest() {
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
        // The toolbar shows the screen's title.
        assertTrue(shownTexts(first.window.decorView, first.getString(R.string.settings_vc_title)).isNotEmpty())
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
