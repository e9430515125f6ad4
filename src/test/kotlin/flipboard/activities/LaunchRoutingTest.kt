/*
 * A routing test that builds LaunchActivity twice and reads the next started activity each time.
 * With the first-launch flag still set, it must go to FirstLaunchCoverActivity; after
 * markFirstLaunchDone, it must go to HomeCarouselActivity.
 */
package flipboard.activities

import android.os.Looper
import flipboard.app.FlipboardApplication
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The launcher routes a first launch to the onboarding cover and later launches to the home carousel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LaunchRoutingTest {
    /**
     * LaunchActivity must finish after routing. The helper returns the class name of the activity
     * it started, or null if none.
     */
    private fun launchAndGetNext(): String? {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    @Test
    fun firstLaunchOpensTheCoverThenLaterLaunchesOpenHome() {
        // Confirms the run uses FlipboardApplication, whose FlipboardManager holds the
        // first-launch flag.
        assertTrue(RuntimeEnvironment.getApplication() is FlipboardApplication)
        assertTrue(FlipboardManager.instance.isFirstLaunch)
        assertEquals(FirstLaunchCoverActivity::class.java.name, launchAndGetNext())

        FlipboardManager.instance.markFirstLaunchDone()
        assertEquals(HomeCarouselActivity::class.java.name, launchAndGetNext())
    }
}
