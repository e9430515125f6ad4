/*
 * Starts the launcher activity in Robolectric and checks the config.json fetcher taken from
 * FlipboardManager. The first test checks that the fetched file matches the server's data and
 * feeds ConfigManager; the second checks that an invalidated copy becomes ready again. Both tests
 * wait for background fetching by polling.
 */
package flipboard.service

import android.os.Looper
import com.google.gson.JsonParser
import flipboard.activities.LaunchActivity
import flipboard.start.ScreenTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * When the app starts (its launcher comes to the front), it fetches config.json from the content
 * server (the stand-in) into its RemoteFileCache, the copy that ConfigManager reads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ConfigManagerTest : ScreenTest() {
    @Test
    fun theStartFetchesConfigJsonFromTheServer() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val cache = FlipboardManager.instance.getOrCreateFetcher("config.json")
        // Polls for up to ten seconds, idling the main looper and sleeping 20 ms per round. If the
        // file never appears, the read below fails.
        val end = System.currentTimeMillis() + 10_000
        while (!cache.localFile.exists() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        // The expected config is read from the example data file, under "config" then
        // "config.json".
        val data = JsonParser.parseString(File("stubs/server/example-data.json").readText()).asJsonObject
        val served = data.getAsJsonObject("config")["config.json"].asJsonObject
        // The two are compared as parsed JSON trees, so formatting differences in the cached bytes
        // do not matter.
        assertEquals(served, JsonParser.parseString(String(cache.readBytes())))
        assertEquals(served["FeedFetchInitialItemCount"].asInt, ConfigManager.config.FeedFetchInitialItemCount)
    }

    @Test
    fun anInvalidatedConfigJsonThatTheServerHasNotChangedIsReadyAgain() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val cache = FlipboardManager.instance.getOrCreateFetcher("config.json")
        // waitFor returns whether its condition came true, so a timeout fails here; the headers
        // must be stored before the copy is invalidated.
        assertTrue(waitFor { cache.cacheHeaders.first != null })

        // Asked again with its ETag, the server answers 304 Not Modified.
        cache.invalidate()
        assertTrue(waitFor { cache.isReady })
    }
}
