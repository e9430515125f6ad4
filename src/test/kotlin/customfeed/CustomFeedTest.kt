package customfeed

import androidx.lifecycle.ViewModelProvider
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.SocialTestSupport.server
import com.flipboard.composeBridge.SocialTestSupport.signIn
import com.flipboard.composeBridge.SocialTestSupport.waitFor
import flipboard.service.FeedUpdater
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J13: a custom feed made from a source found by search shows that source's items. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CustomFeedTest {
    @Test
    fun aFeedOfChosenSourcesShowsTheirItems() {
        val host = signIn()
        CustomFeedPresenter.start(host, "test")
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(ComposeBridgeActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get()
        val feed = ViewModelProvider(screen)[CustomFeedViewModel::class.java]

        feed.setFeedTitle("Gadgets")
        feed.setScreen(CustomFeedScreen.AddSources)
        feed.onSearchQueryChanged("Technology")
        waitFor("the search results") { feed.filterSearchResultsValue.value.any { it.title == "Technology" } }
        feed.addSource(feed.filterSearchResultsValue.value.first { it.title == "Technology" })
        feed.onAddSourcesClicked()
        feed.saveFeed()
        waitFor("the feed to be made") { screen.isFinishing }

        val board = server("v1/flipboard/boards").getAsJsonArray("results")[0].asJsonObject
        assertEquals("Gadgets", board["title"].asString)
        val section = Section(board["remoteid"].asString, "board", "Gadgets", "flipboard", null, false)
        FeedUpdater.refreshSection(section, false, false)
        waitFor("the feed's items") { section.items.isNotEmpty() }
        assertEquals(listOf("item-tech-1", "item-tech-2"), section.items.map { it.id })
    }
}
