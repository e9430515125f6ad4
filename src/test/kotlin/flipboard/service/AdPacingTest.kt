/*
 * Rewrites the server's example data before the class runs, setting the feed ad pacing to [3, 5,
 * 7] and giving the gadgets section enough items to reach three ads. The test then scrolls that
 * section's feed and counts the pages of items before and between the ads. The data is written to
 * a temporary file whose path goes into the start.data system property, which is cleared after the
 * class. The test resets the cached config, scrolls until each next ad is inserted, brings that ad
 * into view, and compares the gaps.
 */
package flipboard.service

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.packages.AdItem
import app.feed.packages.SectionFeedAdapter
import app.feed.packages.pageCount
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import features.FeatureFlags
import flipboard.activities.SectionActivity
import flipboard.gui.section.SectionLauncher
import flipboard.start.ScreenTest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** With AdPacingNGL {feed: [3, 5, 7]} a signed-out reader's scrolling feed gets its ads after 3, 5 and 7 items. */
@RunWith(RobolectricTestRunner::class)
class AdPacingTest : ScreenTest() {
    companion object {
        /** The example data with that pacing and a section of 24 items. */
        @JvmStatic
        @BeforeClass
        fun data() {
            // The example data is read from the stubs directory, relative to the working
            // directory.
            val data = JsonParser.parseString(File("stubs/server/example-data.json").readText()).asJsonObject
            data.getAsJsonObject("config").getAsJsonObject("config.json").getAsJsonObject("AdPacingNGL")
                .add("feed", JsonArray().apply { listOf(3, 5, 7).forEach { add(it) } })
            // The gadgets section is found by its remote id, and first throws if it is missing.
            val gadgets = data.getAsJsonArray("sections").map { it.asJsonObject }.first { it.get("remoteid").asString == "flipboard/topic%2Fgadgets" }
            val items = gadgets.getAsJsonArray("items")
            val first = items[0].asJsonObject
            // Sixteen copies of the first item, numbered 9 to 24, are appended, each with its own
            // id and title.
            for (n in 9..24) {
                items.add(first.deepCopy().apply {
                    addProperty("id", "item-gadget-$n")
                    addProperty("title", "Gadget note $n")
                    // Each copy is dated n*3600 before the first item, for example 32400 for item
                    // 9 and 86400 for item 24, so each copy is older than the one before it.
                    addProperty("dateCreated", first.get("dateCreated").asLong - n * 3600)
                })
            }
            // The temporary file is deleted when the JVM exits; until then the property carries
            // its path to whatever reads start.data.
            val file = File.createTempFile("ad-pacing", ".json").apply { deleteOnExit() }
            file.writeText(data.toString())
            System.setProperty("start.data", file.path)
        }

        @JvmStatic
        @AfterClass
        fun exampleData() {
            // Clearing the property keeps later test classes in the same JVM from seeing this
            // class's data through it.
            System.clearProperty("start.data")
        }
    }

    @Test
    fun adsLandAtTheConfiguredGaps() {
        // The config that an earlier test's app read outlives it: this app reads its own.
        ConfigManager::class.java.getDeclaredField("cachedConfig").apply { isAccessible = true }.set(null, null)
        // Turning NGL on selects the scrolling feed, which this pacing applies to.
        FeatureFlags.setNglEnabled(true)
        val intent = SectionLauncher.fromSectionDetails("flipboard/topic%2Fgadgets", "section", "Gadget Notes", "flipboard", null)
            .buildIntent(RuntimeEnvironment.getApplication(), "test")
        val root = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get().window.decorView
        // The section's first item appearing means the feed has loaded.
        assertTrue(waitFor { textView(root, "Ten gadgets that fit in a pocket") != null })
        val list = all(root).filterIsInstance<RecyclerView>().first()
        val adapter = list.adapter as SectionFeedAdapter
        // A lambda, so each call reads the adapter's current items and returns the positions of
        // the AdItems among them.
        val ads = { adapter.items().indices.filter { adapter.items()[it] is AdItem<*> } }

        // Each ad is asked for once the one before it came into view; the reader stops until it is placed.
        for (n in 0 until 3) {
            // Scrolls one pixel per poll until more than n ads exist, so the scroll moves as
            // little as possible while the next ad is being placed.
            assertTrue("ad ${n + 1} placed", waitFor({ list.scrollBy(0, 1) }) { ads().size > n })
            // Then scrolls 40 pixels per poll until the last visible position reaches the new ad,
            // which is what leads to the following ad being requested.
            assertTrue(waitFor({ list.scrollBy(0, 40) }) { (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() >= ads()[n] })
        }
        val at = ads()
        // Starting from -1 makes the first window begin at position 0, and each later window runs
        // from just after one ad to just before the next; pageCount counts the pages in each. For
        // example, with ads at 3, 9 and 17 and one item per page, the windows hold 3, 5 and 7
        // items.
        val gaps = listOf(-1, at[0], at[1], at[2]).zipWithNext { a, b -> adapter.items().subList(a + 1, b).pageCount() }
        assertEquals(listOf(3, 5, 7), gaps)
    }
}
