/*
 * Runs the home screen's Following tab and a connected account's section list under Robolectric on
 * a 411×891 dp screen. The first test follows two topics and opens the home carousel on its tab.
 * It then collects the visible grid tiles and checks their titles in order, and that tapping one
 * opens its section. The second test signs in and starts the account's list through Navigation. It
 * then builds the activity that this started and waits for its section names. The third test
 * appends a native-ad item to a loaded section, hovers its tile and checks that only the story's
 * title fills the hover slots.
 */
package app.drawer

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.Navigation
import com.flipboard.composeBridge.SocialTestSupport
import flipboard.activities.ServiceListActivity
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.json.Json
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.start.ScreenTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The home's Following tab lists the followed sections, tapping one opens that section and hovering one lists its
 * stories (not its ads); a connected account's section list (as the connected accounts open it) lists the sections
 * that the user follows there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TocControllerTest : ScreenTest() {
    /**
     * Walks the view tree depth-first in child order. It drops any view that is not VISIBLE
     * together with its whole subtree, so a tile inside a GONE container is not counted.
     */
    private fun tiles(view: View): List<TocGridTile> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TocGridTile -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { tiles(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theFollowingTabListsTheFollowedSectionsAndOpensOne() {
        val manager = FlipboardManager.instance
        manager.markFirstLaunchDone()
        // Cooking is followed before Travel, and the title assertion below expects exactly that
        // order.
        manager.user.addSectionWithDefaults(Section("flipboard/topic%2Fcooking", "topic", "Cooking", "flipboard", null, false), true, false, "test", null, null)
        manager.user.addSectionWithDefaults(Section("flipboard/topic%2Ftravel", "topic", "Travel", "flipboard", null, false), true, true, "test", null, null)

        val intent = HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "test", HomeCarouselActivity.Action.TabAction())
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        // Runs the work posted to the main looper during setup, so the tab and its grid are laid
        // out before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("bottom_nav_page_toc", home.currentPageId)

        val shown = tiles(home.findViewById(R.id.toc_recyclerview))
        // A leading "# " is stripped, so a tile showing "# Cooking" still compares equal to
        // "Cooking".
        assertEquals(listOf("Cooking", "Travel"), shown.map { it.findViewById<TextView>(R.id.toc_grid_tile_title).text.toString().removePrefix("# ") })
        // Index 1 is the Travel tile, given the order just asserted.
        shown[1].performClick()
        openedSection(home, "flipboard/topic%2Ftravel")
    }

    @Test
    fun anAccountsSectionListShowsItsSections() {
        val open = SocialTestSupport.signIn()
        // getConfigService is only called once the service's config is loaded, so it does not come
        // back empty.
        waitUntil("services.json") { FlipboardManager.instance.hasConfigService("flipboard") }
        Navigation.openServiceList(open, FlipboardManager.instance.getConfigService("flipboard"), "getMyLists?service=flipboard", null)
        // Builds the list from the intent that openServiceList actually started on the open
        // activity.
        val list = Robolectric.buildActivity(ServiceListActivity::class.java, shadowOf(open).nextStartedActivity).setup().get()
        screen = list.window.decorView
        // Passes once each of the two names has at least one match anywhere under the decor view.
        waitUntil("the account's sections") { listOf("Technology", "Tech Picks").all { shownTexts(list.window.decorView, it).isNotEmpty() } }
    }

    @Test
    fun hoveringATileListsItsStoriesButNotItsAds() {
        SocialTestSupport.signIn()
        val manager = FlipboardManager.instance
        manager.markFirstLaunchDone()
        val cooking = manager.user.addSectionWithDefaults(Section("flipboard/topic%2Fcooking", "topic", "Cooking", "flipboard", null, false), true, false, "test", null, null)

        val intent = HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "test", HomeCarouselActivity.Action.TabAction())
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        // Looks the tile up again on every call because the grid may rebind its views.
        // singleOrNull yields null for no match and for more than one match, and endsWith accepts
        // a prefixed title such as "# Cooking".
        fun cookingTile() = tiles(home.findViewById(R.id.toc_recyclerview)).singleOrNull { it.findViewById<TextView>(R.id.toc_grid_tile_title).text.endsWith("Cooking") }
        // Items are appended only after the first load has finished, so the ad lands in a settled
        // item list.
        waitUntil("the Cooking tile and its stories") { cookingTile() != null && cooking.items.isNotEmpty() && !cooking.isLoading }
        // The feed's next page brings an ad.
        cooking.addItems(listOf(Json.fromStringAs("""{"type":"native-ad","id":"ad-1","title":"The Example Pan at half price","sourceURL":"https://ads.example/pan"}""", FeedItem::class.java)))
        val tile = cookingTile()!!
        // A hover entering at the tile's own origin, with down and event times of 0 and no meta
        // state, handed straight to the tile.
        tile.onHoverEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        // Only visible slots are read. With one expected title, the native ad added above must not
        // take a slot of its own.
        val titles = listOf(R.id.toc_grid_tile_hover_title_1, R.id.toc_grid_tile_hover_title_2, R.id.toc_grid_tile_hover_title_3)
            .map { tile.findViewById<FLStaticTextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        assertEquals(listOf("The one-pan weeknight pasta"), titles)
    }
}
