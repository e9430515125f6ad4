/*
 * Loads sections directly through FeedUpdater.updateFeed and checks the results against the
 * server's data file. A known topic ends finished, with the file's items in order, its title, and
 * a request whose limit equals the configured initial count. An unknown topic reports a 404
 * HttpException through the EXCEPTION observer update and leaves the section empty, neither
 * loading nor finished. waitFor polls the main looper because the load answers asynchronously.
 */
package flipboard.service

import android.os.Looper
import com.google.gson.JsonParser
import flipboard.start.LocalServerApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.HttpException
import java.io.File

/**
 * A section's items load from the content server (the stand-in) through Section, FeedUpdater and
 * the app's API client, as SectionActivity asks for them, a page of the size that config.json gives; a
 * section that the server answers with an error ends its load failed (the EXCEPTION update) and the app goes on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SectionLoadTest {
    /**
     * Polls for up to 10 s and returns silently on timeout; the callers' assertions then report a
     * load that never ended.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun loadsTheItemsThatTheServerHoldsForTheSection() {
        val data = JsonParser.parseString(File("stubs/server/example-data.json").readText()).asJsonObject
        val topic = data.getAsJsonArray("topics")[0].asJsonObject
        val expected = topic.getAsJsonArray("items").map { it.asJsonObject["id"].asString }
        // The topic's remoteid serves as the section id and is also the value that the server
        // records under sections, which the request lookup below matches on.
        val section = FlipboardManager.instance.user.getOrCreateSection(topic["remoteid"].asString)

        FeedUpdater.updateFeed(section, false, section.usesSpaceLayout, 0)
        waitFor { section.isFinished }

        assertTrue(section.isFinished)
        // Ids are compared as ordered lists, so a missing, extra or reordered item fails the test.
        assertEquals(expected, section.items.map { it.id })
        assertEquals(topic["title"].asString, section.title)
        // (An earlier test's app may still ask for its sections: this section's own request.)
        val asked = LocalServerApplication.current!!.feedRequests().last { it["sections"].asString == topic["remoteid"].asString }
        // The limit is read from the server's record of the request, so this checks the request
        // that was sent, not only how many items came back.
        assertEquals(ConfigManager.config.FeedFetchInitialItemCount, asked["limit"].asInt)
    }

    @Test
    fun aSectionThatTheServerAnswersWithAnErrorEndsItsLoadFailed() {
        // The id names a topic that is absent from the data file, which the server answers with
        // 404.
        val section = Section("flipboard/topic%2Fno-such-topic", "topic", "Nothing here", "flipboard", null, false)
        var failure: Any? = null
        // Only EXCEPTION updates are recorded; their argument is the error that the load failed
        // with.
        section.addObserver { _, type, arg -> if (type == Section.UpdateType.EXCEPTION) failure = arg }

        FeedUpdater.updateFeed(section, false, section.usesSpaceLayout, 0)
        waitFor { failure != null }

        assertEquals(404, (failure as HttpException).code())
        // Failure must leave isFinished and isLoading both false, so the section ends neither
        // finished nor stuck loading.
        assertFalse(section.isFinished)
        assertFalse(section.isLoading)
        assertTrue(section.items.isEmpty())
    }
}
