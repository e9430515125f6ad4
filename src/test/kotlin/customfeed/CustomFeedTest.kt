/*
 * Builds a custom feed through the Compose screens that CustomFeedPresenter starts, and tunes it
 * through CustomFeedTuningPresenter, all in ComposeBridgeActivity under Robolectric. It then
 * checks the boards stored by the local test server. type sets the screen's one text field, and
 * pick waits for a clickable result whose text matches a title, then taps it. The signed-in host
 * from signIn starts each screen, whose intent is taken from the host's shadow. The board read
 * back from the server then feeds a section refresh and the tuning step.
 */
package customfeed

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.SocialTestSupport.click
import com.flipboard.composeBridge.SocialTestSupport.nodes
import com.flipboard.composeBridge.SocialTestSupport.server
import com.flipboard.composeBridge.SocialTestSupport.signIn
import com.flipboard.composeBridge.SocialTestSupport.textOf
import com.flipboard.composeBridge.SocialTestSupport.texts
import com.flipboard.composeBridge.SocialTestSupport.waitFor
import flipboard.core.R
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A custom feed made from sources found by search shows those sources' items. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CustomFeedTest {
    /** Types [text] into the screen's only text field. */
    private fun type(screen: Activity, text: String) {
        // Sets the text at once without waiting for it to show; pick's wait covers the results it
        // leads to.
        nodes(screen).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    /** Taps the result [title] (a topic's shows as "#title", a site's in capitals; not the search field) once it shows. */
    private fun pick(screen: Activity, title: String) {
        fun result() = nodes(screen).firstOrNull {
            // Drops a leading "#" and ignores case, so "#technology" matches "Technology"; nodes
            // with SetText are skipped, so the search field holding the query is never tapped.
            textOf(it).removePrefix("#").equals(title, ignoreCase = true) && it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsActions.SetText) == null
        }
        waitFor("the result $title") { result() != null }
        // Searched again after the wait, so the tap uses the node from the latest layout.
        result()!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun aFeedOfChosenSourcesShowsTheirItems() {
        val host = signIn()
        // Starts the feed maker from the host; its intent must target ComposeBridgeActivity.
        CustomFeedPresenter.start(host, "test")
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(ComposeBridgeActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get()
        // The title prompt must show before the feed's name is typed.
        waitFor("the feed's title field") { texts(screen).any { it.contains(screen.getString(R.string.custom_feeds_mvp_make_a_feed_title)) } }
        type(screen, "Gadgets")
        // Opens the source search from the add-sources row.
        click(screen, screen.getString(R.string.add_sources_row_description))

        // Two sources from two searches: the second result shows where the first was.
        waitFor("the search field") { texts(screen).any { it.contains("Search") } }
        type(screen, "Technology")
        pick(screen, "Technology")
        type(screen, "Cooking")
        pick(screen, "Cooking")
        click(screen, screen.getString(R.string.done_button))
        // The row title followed by " (2)" confirms that both sources were kept; any other count
        // fails the wait.
        waitFor("the two sources") { texts(screen).any { it.contains(screen.getString(R.string.add_sources_row_title) + " (2)") } }
        click(screen, screen.getString(R.string.custom_feeds_mvp_selector_title))
        // The screen finishing is the sign that the feed was made.
        waitFor("the feed to be made") { screen.isFinishing }

        // The first board the server lists is taken as the one just made.
        val board = server("v1/flipboard/boards").getAsJsonArray("results")[0].asJsonObject
        assertEquals("Gadgets", board["title"].asString)
        // Subsections follow the order in which the sources were picked.
        assertEquals(listOf("flipboard/topic%2Ftechnology", "flipboard/topic%2Fcooking"),
            board.getAsJsonArray("subsections").map { it.asJsonObject["remoteid"].asString })
        // Gets the app's section for the board, so it refreshes like any other feed.
        val section = FlipboardManager.instance.user.getOrCreateSection(board["remoteid"].asString, "board", "Gadgets", "flipboard", null, false)
        FeedUpdater.refreshSection(section, false, false)
        waitFor("the feed's items") { section.items.isNotEmpty() }
        // Both lists are sorted, so only which items appear counts, not their order.
        assertEquals(listOf("item-tech-1", "item-cook-1", "item-tech-2").sorted(), section.items.mapNotNull { it.id }.sorted())

        // Tuning the feed from one of its items: fewer stories from the item's site.
        CustomFeedTuningPresenter.start(host, section.items.first { it.id == "item-tech-1" }, section, "test")
        // The tuning screen is built from the intent the presenter started from the host.
        val tune = Robolectric.buildActivity(ComposeBridgeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Picks the item's site among the tuning choices.
        pick(tune, "news.example")
        click(tune, tune.getString(R.string.done_button))
        waitFor("the tuning to be saved") { tune.isFinishing }
        val filter = server("v1/flipboard/boards").getAsJsonArray("results")[0].asJsonObject["filter"]
        // The filter need only mention the site; its JSON text goes into the failure message.
        assertTrue("filter: $filter", filter.toString().contains("news.example"))
    }
}
