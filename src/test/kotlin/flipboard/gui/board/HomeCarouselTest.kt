package flipboard.gui.board

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import app.ads2.SignInManager
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.service.FlipboardManager
import flipboard.start.LocalServerApplication
import flipboard.start.ScreenTest
import org.json.JSONObject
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
import java.net.URL
import java.time.Duration

/** J4: the phone home lays out the items of the home feed on its For You page and the content of its other tabs, and its bottom navigation switches between its five tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeCarouselTest : ScreenTest() {
    @Test
    fun theForYouPageShowsTheHomeFeed() {
        FlipboardManager.instance.markFirstLaunchDone()
        var signedIn = false
        SignInManager.login("rita", "reading123", null, false, object : SignInManager.SignInListener {
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) = throw AssertionError(errorMessage)
            override fun onSignedIn(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { signedIn = true }
        })
        waitUntil("the sign-in") { signedIn }
        // The titles of the items that the stand-in holds for rita's home feed, newest first.
        val feed = JSONObject(URL(LocalServerApplication.current!!.baseUrl() +
            "/v1/users/updateFeed/1001?sections=auth%2Fflipboard%2Fcoverstories&nostream=true").readText()).getJSONArray("stream")
        val titles = (0 until feed.length()).map { feed.getJSONObject(it) }.filter { !it.optBoolean("EOS") && it.optString("type") != "metadata" && it.has("title") }.map { it.getString("title") }
        assertFalse("the stand-in's home feed is empty", titles.isEmpty())

        val intent = LaunchActivity.createSectionIntent(RuntimeEnvironment.getApplication(), "startup")
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        screen = home.window.decorView
        val pager = home.findViewById<ViewGroup>(R.id.home_carousel_viewpager)
        fun forYouTexts(): List<String> {
            val page = (0 until pager.childCount).map { pager.getChildAt(it) }
                .firstOrNull { (it.tag as? CarouselPage.SectionCarouselPage)?.section?.isCoverStories == true } ?: return emptyList()
            return all(page).filter { it.isShown && it.width > 0 }.mapNotNull { (it as? TextView)?.text ?: (it as? FLStaticTextView)?.text }.map { it.toString() }
        }
        val shown = waitFor({ shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }) { titles[0] in forYouTexts() }
        val forYou = FlipboardManager.instance.user.coverStories
        assertTrue("For You shows ${forYouTexts()}, not the feed's first item \"${titles[0]}\" (${forYou.items.size} items loaded)", shown)
        assertFalse(forYouTexts().contains(home.getString(R.string.toc_no_items_error_msg)))

        // The other tabs lay out their content: the user's magazine, the stand-in's topics, the user's name.
        val tabs = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
        for ((tab, text) in listOf(1 to "Tech Picks", 2 to "Cooking", 4 to "Rita Reader")) {
            tabs.getChildAt(tab).performClick()
            waitUntil("\"$text\" on tab $tab") { shownTexts(screen!!, text).isNotEmpty() }
        }
    }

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
