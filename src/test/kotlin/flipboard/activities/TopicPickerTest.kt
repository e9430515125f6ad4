/*
 * Opens the topic picker, waits until its topic tags have loaded from the server, and picks them
 * all. It then continues and checks the home intent it started and the sections the user now
 * follows. The class does not extend ScreenTest, so it carries its own view walker and polling
 * helper.
 */
package flipboard.activities

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.TopicTagView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The topic picker lists the server's topics; picking them and going on opens home with them followed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TopicPickerTest {
    /**
     * Collects TopicTagViews depth-first in child order. Any view that is not VISIBLE (GONE or
     * INVISIBLE) is skipped together with its whole subtree. A TopicTagView is taken before the
     * ViewGroup case, so its own children are never searched.
     */
    private fun tags(view: View): List<TopicTagView> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TopicTagView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { tags(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Re-reads get until done holds or 10 seconds pass, idling the main looper by 50 ms and
     * sleeping 50 ms each round. It never fails by itself: after a timeout it returns the last
     * value, for example an empty tag list, and the caller's assertion reports it.
     */
    private fun <T> waitFor(get: () -> T, done: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 10_000
        var value = get()
        while (!done(value) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(50)
            value = get()
        }
        return value
    }

    @Test
    fun pickingTopicsOpensHomeWithThoseSectionsFollowed() {
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java).setup().get()
        val topics = waitFor({ tags(picker.window.decorView) }) { it.isNotEmpty() }
        // The order is the tags' order in the view tree.
        assertEquals(listOf("# TECHNOLOGY", "# COOKING", "# TRAVEL"), topics.map { it.text.toString() })

        // Each click selects its topic. The Continue button is expected to be enabled only once
        // picks are made.
        topics.forEach { it.performClick() }
        val continueButton = picker.findViewById<View>(R.id.topic_picker_continue_button)
        assertTrue(continueButton.isEnabled)
        continueButton.performClick()
        // Runs the work the Continue click posted, including starting home.
        shadowOf(Looper.getMainLooper()).idle()

        val home = shadowOf(picker).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, home.component?.className)
        assertTrue(home.getBooleanExtra("from_first_launch", false))
        assertFalse(FlipboardManager.instance.isFirstLaunch)
        val followed = FlipboardManager.instance.user.sections.map { it.remoteId }
        // The ids carry the encoded slash %2F. Each id only has to be present, so other followed
        // sections are allowed.
        for (id in listOf("flipboard/topic%2Ftechnology", "flipboard/topic%2Fcooking", "flipboard/topic%2Ftravel")) {
            assertTrue("$id in $followed", id in followed)
        }
    }
}
