/*
 * A test that, after the first launch is marked done, starts the home twice. The first start-up
 * only shows the privacy notice dialog and is destroyed. The second start-up launches
 * EduFullScreenActivity, which the test builds from the recorded intent. The test moves the pager
 * to its last page and clicks the primary button. Afterwards the activity must be finishing and
 * the "launch_group_magazines" EDU must be stored as seen.
 */
package flipboard.activities

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import app.ads2.UserCommentSeenStore
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.start.ScreenTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** A start-up of the home shows the server's group-magazine EDU full screen; its last page's button closes it, and it counts as seen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EduFullScreenTest : ScreenTest() {
    @Test
    fun theHomeShowsTheEduUntilItIsAccepted() {
        FlipboardManager.instance.markFirstLaunchDone()
        // Notifications allowed already: the start-up asks for nothing else first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS")
        // The first start-up shows the privacy policy notice; the EDU comes with the next one.
        val first = Robolectric.buildActivity(HomeCarouselActivity::class.java, LaunchActivity.createSectionIntent(RuntimeEnvironment.getApplication(), "startup")).setup()
        // waitFor returns false on timeout, so a start-up that never shows the notice fails here.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The first home is torn down through its full lifecycle before the second start-up, so
        // only one home runs at a time.
        first.pause().stop().destroy()
        val intent = LaunchActivity.createSectionIntent(RuntimeEnvironment.getApplication(), "startup")
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        screen = home.window.decorView
        // peek leaves the intent queued, so it can be taken on the next line.
        waitUntil("the EDU screen to start") { shadowOf(home).peekNextStartedActivity()?.component?.className == EduFullScreenActivity::class.java.name }

        val edu = Robolectric.buildActivity(EduFullScreenActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        screen = edu.window.decorView
        waitUntil("the first page") { shownTexts(edu.window.decorView, "Make a magazine with friends").isNotEmpty() }
        // Jumps to page index 1 without animation. The next wait confirms that this is the last
        // page.
        edu.findViewById<ViewPager2>(R.id.edu_multipage_viewpager).setCurrentItem(1, false)
        waitUntil("the last page") { shownTexts(edu.window.decorView, "Everyone adds stories").isNotEmpty() }
        // Views on other pages may carry the same id, so the pick is the first one that is visible
        // and actually shown.
        all(edu.window.decorView).first { it.id == R.id.edu_full_screen_sheet_action_primary && it.visibility == View.VISIBLE && it.isShown }.performClick()
        assertTrue(edu.isFinishing)
        assertTrue(UserCommentSeenStore.hasSeen("launch_group_magazines"))
    }
}
