/*
 * Covers the search screen end to end. Each test goes through openSearch, which follows the path
 * from the launcher through the home's explore tab into SearchPhoneActivity. The test then types
 * into the screen's only EditText, submits it with IME_ACTION_SEARCH and polls the shown texts. A
 * result is found by its text and clicked through its nearest ancestor that has a click listener,
 * and openedSection checks what the click opened. The people test collects RxJava global errors
 * for its own duration and restores the default handler in finally.
 */
package flipboard.gui.search

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import flipboard.activities.DetailActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import flipboard.start.ScreenTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The search screen that the explore tab opens searches the server's sections and items and opens a result. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SearchTest : ScreenTest() {
    /** A topic result shows its title upper-cased behind the topic mark. */
    private fun topicRows(root: View, title: String) = shownTexts(root) { it.endsWith(title.uppercase()) }

    /**
     * From the launcher to the home's explore tab, whose search box starts the search screen. The tap comes once the
     * app has the server's config.json (which the app fetches when its first screen starts), as a user's would.
     */
    private fun openSearch(): SearchPhoneActivity {
        FlipboardManager.instance.markFirstLaunchDone()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        screen = home.window.decorView
        // Child 2 of the bottom navigation is the explore tab.
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(2).performClick()
        val hint = home.getString(R.string.hint_search_more_topics)
        waitUntil("the explore tab's search box") { all(home.window.decorView).any { it is TextView && it.hint?.toString() == hint && it.isShown } }
        waitUntil("the server's config.json") { ConfigManager.config.enableStorySearch }
        // Uses the same predicate as the wait above, so it clicks the box that the wait found.
        all(home.window.decorView).first { it is TextView && it.hint?.toString() == hint && it.isShown }.performClick()
        val intent = shadowOf(home).nextStartedActivity
        // The tap must start the search screen. That intent is then built into the activity
        // returned, and screen is pointed at it.
        assertEquals(SearchPhoneActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(SearchPhoneActivity::class.java, intent).setup().get().also { screen = it.window.decorView }
    }

    @Test
    fun typingAQueryShowsTheMatchingSectionsAndOpensOne() {
        val activity = openSearch()
        val root = activity.window.decorView
        // single() also asserts that the search screen has exactly one EditText.
        val field = all(root).filterIsInstance<EditText>().single()

        // Typing alone, without submitting, must bring up the typeahead row.
        field.setText("tech")
        waitUntil("the typeahead row of the topic") { shownTexts(root, "Technology").isNotEmpty() }

        // Submitting switches from typeahead to full results.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil("the magazine among the results") { shownTexts(root, "Tech Picks").isNotEmpty() }
        assertTrue(topicRows(root, "Technology").isNotEmpty())
        // A topic that does not match the query must not be among the topic rows.
        assertTrue(topicRows(root, "Cooking").isEmpty())

        // Walks up from the text through its parents to the first view with a click listener,
        // which is the row. The cast to View ends the walk at the view root.
        val row = generateSequence(shownTexts(root, "Tech Picks").first() as View) { it.parent as? View }
            .first { it.hasOnClickListeners() }
        row.performClick()
        // The expected section id is URL-encoded, in the same form that the click produces.
        openedSection(activity, "flipboard/magazine%2Fmag-tech-picks")
    }

    @Test
    fun typingAQueryShowsTheMatchingItemsAndOpensOne() {
        val activity = openSearch()
        val root = activity.window.decorView
        val field = all(root).filterIsInstance<EditText>().single()
        field.setText("gadgets")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil("the topic among the results") { topicRows(root, "Technology").isNotEmpty() }

        val tabs = all(root).filterIsInstance<TabLayout>().single()
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.text == "ARTICLES" }.view.performClick()
        val title = "Ten gadgets that fit in a pocket"
        waitUntil("the matching item in the articles tab") { shownTexts(root, title).isNotEmpty() }
        // An item that does not match "gadgets" must not be listed.
        assertTrue(shownTexts(root, "The quiet keyboard test").isEmpty())

        val row = generateSequence(shownTexts(root, title).first() as View) { it.parent as? View }.first { it.hasOnClickListeners() }
        row.performClick()
        // Lets the click's posted work run, so the detail activity has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component?.className)
        // The detail intent carries the clicked item's id.
        assertEquals("item-gadget-1", next.getStringExtra("extra_current_item"))
        val detail = Robolectric.buildActivity(DetailActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The web view must have loaded the item's own URL.
        assertEquals("https://gadgets.example/1", shadowOf(detail.findViewById<FLWebView>(R.id.detail_content_container_web)).lastLoadedUrl)
    }

    @Test
    fun searchingAPersonListsThemOnPeopleAndOpensTheirProfile() {
        // A magazine result without an image ("Tech Picks" has none) is no error.
        val errors = mutableListOf<Throwable>()
        // Errors that RxJava routes to its global handler are collected here instead of going to
        // the default handler, so the check at the end can list them.
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            val activity = openSearch()
            val root = activity.window.decorView
            val field = all(root).filterIsInstance<EditText>().single()
            field.setText("carl")
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            waitUntil("the magazine among the top results") { shownTexts(root, "Tech Picks").isNotEmpty() }

            // The user looks through the tabs, the magazines' among them, on to the people.
            val tabs = all(root).filterIsInstance<TabLayout>().single()
            // Clicks every tab after the first in turn, idling 500 ms each, so each tab's results
            // load. The last tab is expected to be PEOPLE.
            for (t in 1 until tabs.tabCount) {
                tabs.getTabAt(t)!!.view.performClick()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            }
            assertEquals("PEOPLE", tabs.getTabAt(tabs.selectedTabPosition)!!.text)
            waitUntil("the person on the people tab") { shownTexts(root, "Carl Curator").isNotEmpty() }
            val row = generateSequence(shownTexts(root, "Carl Curator").first() as View) { it.parent as? View }.first { it.hasOnClickListeners() }
            row.performClick()
            openedSection(activity, "flipboard/user%2F1002")
            assertEquals(emptyList<Throwable>(), errors)
        } finally {
            // Restores RxJava's default plugins even when the test fails, so later tests are not
            // affected.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun anEmptiedQueryShowsTheRecentSearches() {
        val activity = openSearch()
        val root = activity.window.decorView
        val field = all(root).filterIsInstance<EditText>().single()
        field.setText("cooking")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil("the results") { topicRows(root, "Cooking").isNotEmpty() }

        // Emptying the query brings back the recent searches, which include the query just made,
        // and removes the topic result rows.
        field.setText("")
        waitUntil("the recent searches") { shownTexts(root, "Recent searches").isNotEmpty() }
        assertTrue(shownTexts(root, "cooking").isNotEmpty())
        assertTrue(topicRows(root, "Cooking").isEmpty())
    }
}
