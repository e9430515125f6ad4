package flipboard.gui.board

import android.os.Looper
import android.view.ViewGroup
import android.widget.ViewFlipper
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J4: the phone home shows, and its bottom navigation switches between its five tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeCarouselTest {
    @Test
    fun theBottomNavigationSwitchesTabs() {
        FlipboardManager.instance.markFirstLaunchDone()
        val intent = LaunchActivity.createSectionIntent(RuntimeEnvironment.getApplication(), "startup")
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(home.isFinishing)

        val flipper = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)
        val tabs = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
        assertEquals(5, tabs.childCount)
        assertEquals(0, flipper.displayedChild)
        val pages = listOf("bottom_nav_page_toc", "bottom_nav_page_search", "bottom_nav_page_notifications", "bottom_nav_page_profile")
        for ((index, page) in pages.withIndex()) {
            tabs.getChildAt(index + 1).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(index + 1, flipper.displayedChild)
            assertEquals(page, home.currentPageId)
        }
        tabs.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, flipper.displayedChild)
    }
}
