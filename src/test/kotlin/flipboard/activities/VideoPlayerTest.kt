/*
 * Drives the video screens under Robolectric. Tests open items through Navigation or
 * VideoIntentFactory, capture the started intent from the activity's shadow, and build
 * TvVideoActivity or VideoActivity from it. TvVideoActivity plays through a media3 Player, polled
 * until it plays. VideoActivity's videoPlayer is driven through its Robolectric shadow, whose
 * duration and prepared callback the tests set by hand. Every test that builds TvVideoActivity
 * first sets the robolectric.createActivityContexts system property. Other tests read the Local TV
 * screen, a section's video tiles, the ad tracking hits recorded by the local server, sensor
 * listeners, and the position kept across a rotation.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.os.Looper
import android.widget.Spinner
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import app.ads2.Navigation
import app.ads2.VideoIntentFactory
import features.FeatureFlags
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.SectionLauncher
import flipboard.json.Json
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.start.LocalServerApplication
import flipboard.start.ScreenTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * A video item opens (as Navigation.openFeedItem opens it, through VideoIntentFactory) in the video player screen,
 * which plays the item's video from the server; Local TV lists the server's locations and the nearest one's videos.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VideoPlayerTest : ScreenTest() {
    @Test
    fun videoItemPlaysInThePlayerScreen() {
        // The item's h264URL points at a video file served by the local server.
        val url = LocalServerApplication.current!!.baseUrl() + "/videos/battery-demo.mp4"
        val item = Json.fromStringAs(
            """{"id":"video-1","type":"video","service":"flipboard","title":"How the five-minute battery works","h264URL":"$url"}""",
            FeedItem::class.java)
        // A bare Activity is enough to start from; its shadow records the started intent instead
        // of launching it.
        val screenWithItem = Robolectric.buildActivity(Activity::class.java).setup().get()
        Navigation.openFeedItem(screenWithItem, item, "layout")
        val intent = shadowOf(screenWithItem).nextStartedActivity
        assertEquals(TvVideoActivity::class.java.name, intent.component?.className)

        // The player asks its window's display for the rotation: activities get a display-bound context.
        System.setProperty("robolectric.createActivityContexts", "true")
        val screen = Robolectric.buildActivity(TvVideoActivity::class.java, intent).setup().get()
        assertEquals("How the five-minute battery works", screen.findViewById<TextView>(R.id.tv_video_fullscreen_title).text.toString())
        // player!! fails the test if the view has no player after setup.
        val player = screen.findViewById<PlayerView>(R.id.tv_video_playerView).player!!
        // The media item's URI must be the item's h264URL unchanged.
        assertEquals(url, player.currentMediaItem?.localConfiguration?.uri.toString())
        val end = System.currentTimeMillis() + 10_000
        // Playing, or already played to its end (the looper's clock runs ahead of a loaded machine).
        while (!player.isPlaying && player.playbackState != Player.STATE_ENDED) {
            // A player error fails at once instead of waiting out the 10 s.
            assertNull(player.playerError)
            assertTrue("the video did not start playing (state ${player.playbackState})", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun localTvListsTheLocationsAndTheirVideos() {
        // Built with an explicit intent; the locations and videos come from the server.
        val tv = Robolectric.buildActivity(FlipboardLocalTvActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), FlipboardLocalTvActivity::class.java)).setup().get()
        screen = tv.window.decorView
        val spinner = tv.findViewById<Spinner>(R.id.local_tv_location_spinner)
        // The spinner must be shown and have an adapter before its entries are read.
        waitUntil("the locations") { spinner.isShown && spinner.adapter != null }
        // Entries are compared in adapter order: Riverside, then Hillview.
        assertEquals(listOf("Riverside", "Hillview"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        // Only a Riverside video is awaited.
        waitUntil("the location's videos") { textView(tv.window.decorView, "Riverside opens its new footbridge") != null }
    }

    @Test
    fun aVideoTileWithoutAPriceShowsNoNullInItsPublisherLine() {
        // With the first launch done and the scrolling layout on, the videos topic shows the
        // package video tile.
        FlipboardManager.instance.markFirstLaunchDone()
        FeatureFlags.setNglEnabled(true)
        val intent = SectionLauncher.fromSectionId("flipboard/topic%2Fvideos").buildIntent(RuntimeEnvironment.getApplication(), "test")
        val section = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        screen = section.window.decorView
        waitUntil("the video tile in its section") { section.findViewById<TextView>(R.id.package_item_video_publisher_name)?.isShown == true }
        val publisher = section.findViewById<TextView>(R.id.package_item_video_publisher_name).text.toString()
        // A missing price must not appear as the text null.
        assertFalse("publisher line: $publisher", publisher.contains("null"))
    }

    @Test
    fun aVideoTappedInASectionListsItsSourcesOtherVideos() {
        FlipboardManager.instance.markFirstLaunchDone()
        val intent = SectionLauncher.fromSectionId("flipboard/topic%2Fvideos").buildIntent(RuntimeEnvironment.getApplication(), "test")
        val section = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        screen = section.window.decorView
        val title = "How the five-minute battery works"
        // Finds the shown FLStaticTextView with the video's exact title, or null until it is laid
        // out.
        fun titleView() = all(section.window.decorView).filterIsInstance<FLStaticTextView>().firstOrNull { it.isShown && it.text.toString() == title }
        waitUntil("the video in its section") { titleView() != null }
        // The click goes to the title's nearest ancestor with a click listener.
        generateSequence(titleView() as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(section).nextStartedActivity
        assertEquals(TvVideoActivity::class.java.name, next.component?.className)
        // The player is given a separate topic, clips, to list more videos from.
        assertEquals("flipboard/topic%2Fclips", next.getStringExtra("extra_more_videos_section_id"))

        // Set again before building TvVideoActivity, for the same display-bound context as above.
        System.setProperty("robolectric.createActivityContexts", "true")
        val player = Robolectric.buildActivity(TvVideoActivity::class.java, next).setup().get()
        screen = player.window.decorView
        waitUntil("the source's other videos under the player") {
            listOf("Inside the cell factory", "Charging in the cold").all { shownTexts(player.window.decorView, it).isNotEmpty() }
        }
    }

    @Test
    fun aVastAdContinuedFullScreenShowsItsCallToAction() {
        // No creatives and no metrics; only cta_text matters, and it must appear under the player.
        val video = continueAdFullScreen("""{"id":"vast-1","type":"video","service":"flipboard","cta_text":"See the phone","VAST":{"Ad":{"Creatives":[]}}}""", null)
        screen = video.window.decorView
        waitUntil("the ad's call to action under the player") { textView(video.window.decorView, "See the phone") != null }
    }

    @Test
    fun aVastAdContinuedFullScreenReachesItsQuartileTrackers() {
        val base = LocalServerApplication.current!!.baseUrl()
        // The ad starts 3 s into a 10 s video, already past the quarter mark at 2.5 s. Its
        // firstQuartile tracker points at the server's adClick endpoint, and the server must
        // record that hit.
        continueAdFullScreen(
            """{"id":"vast-1","type":"video","service":"flipboard","VAST":{"Ad":{"Creatives":[{"Linear":{"TrackingEvents":{"Tracking":[{"firstQuartile":["$base/adClick?event=firstQuartile"]}]}}}]}}}""",
            Json.fromStringAs("""{"playback_percent_25":"imp-25"}""", AdMetricValues::class.java))
        // Passes once any recorded ad click carries event=firstQuartile.
        assertTrue(waitFor { LocalServerApplication.current!!.adClicks().any { it.get("event")?.asString == "firstQuartile" } })
    }

    @Test
    fun aClosedAdVideoStopsFollowingTheDevicesRotation() {
        val app = RuntimeEnvironment.getApplication()
        // Adds an accelerometer to the shadow sensor manager and saves the listeners present
        // beforehand, so those added by the video screen can be told apart.
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build())
        val before = sensors.listeners.toSet()
        val videoInfo = Json.fromStringAs("""{"url":"${LocalServerApplication.current!!.baseUrl()}/videos/battery-demo.mp4"}""", Ad.VideoInfo::class.java)
        val screenWithAd = Robolectric.buildActivity(Activity::class.java).setup().get()
        VideoIntentFactory.startAdVideo(screenWithAd, videoInfo, null)
        val video = Robolectric.buildActivity(VideoActivity::class.java, shadowOf(screenWithAd).nextStartedActivity).setup()
        // The set difference is the listeners the video screen added. At least one must exist, and
        // none may remain after pause, stop and destroy.
        val following = sensors.listeners.toSet() - before
        assertFalse(following.isEmpty())
        video.pause().stop().destroy()
        assertTrue(sensors.listeners.none { it in following })
    }

    @Test
    fun anAdVideoTurnedOnItsSideCarriesOnWhereItWas() {
        val videoInfo = Json.fromStringAs("""{"url":"${LocalServerApplication.current!!.baseUrl()}/videos/battery-demo.mp4"}""", Ad.VideoInfo::class.java)
        val screenWithAd = Robolectric.buildActivity(Activity::class.java).setup().get()
        VideoIntentFactory.startAdVideo(screenWithAd, videoInfo, null)
        val video = Robolectric.buildActivity(VideoActivity::class.java, shadowOf(screenWithAd).nextStartedActivity).setup()
        // 4 s into its 10 s video, the screen turns and the player is made anew.
        shadowOf(video.get().videoPlayer).setDuration(10_000)
        video.get().videoPlayer.seekTo(4_000)
        RuntimeEnvironment.setQualifiers("+land")
        // configurationChange() applies the land qualifier to the same activity, and the position
        // must still read 4000 ms afterwards.
        video.configurationChange()
        assertEquals(4_000, video.get().videoPlayer.currentPosition)
    }

    /** A video ad in a feed ([adJson]), 3 s into its 10 s video, goes on full screen, and the player gets ready. */
    private fun continueAdFullScreen(adJson: String, metrics: AdMetricValues?): VideoActivity {
        // The same video URL is used for the intent and for the shadow's media info below.
        val url = LocalServerApplication.current!!.baseUrl() + "/videos/battery-demo.mp4"
        FlipboardManager.instance.markFirstLaunchDone()
        // A real section screen serves as the starting activity and supplies the window view
        // passed to the factory.
        val feed = Robolectric.buildActivity(SectionActivity::class.java,
            SectionLauncher.fromSectionId("flipboard/topic%2Fvideos").buildIntent(RuntimeEnvironment.getApplication(), "test")).setup().get()
        // Gets or creates the user's section for the same topic, to pass along with the video.
        val section = FlipboardManager.instance.user.getOrCreateSectionByTitle("flipboard/topic%2Fvideos", null, null, null, null, false)
        // After the URL come the metrics, false, a 3000 ms start position, a five-element
        // BooleanArray that starts all false, the section and an empty callback.
        VideoIntentFactory.startVideoForResult(feed, feed.window.decorView, Json.fromStringAs(adJson, FeedItem::class.java), url, metrics, false, 3_000, BooleanArray(5), section) {}
        val video = Robolectric.buildActivity(VideoActivity::class.java, shadowOf(feed).nextStartedActivity).setup().get()
        // Registers the URL with ShadowMediaPlayer as a 10 000 ms source with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(10_000, 0))
        val player = shadowOf(video.videoPlayer)
        player.setDuration(10_000)
        // Calls the prepared listener by hand with a fresh MediaPlayer set to the same URL, so the
        // screen acts as if its player is ready.
        player.onPreparedListener.onPrepared(MediaPlayer().apply { setDataSource(url) })
        return video
    }
}
