package flipboard.preference

import android.os.Looper
import android.view.WindowManager
import androidx.preference.CheckBoxPreference
import app.settings.SettingsFragment
import flipboard.core.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J19: the settings screen opens for a signed-out reader; the full-screen setting switched on there is kept: a later settings screen shows it on and applies it. */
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
        // A signed-out reader, who has no saved state (muted authors ...).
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
