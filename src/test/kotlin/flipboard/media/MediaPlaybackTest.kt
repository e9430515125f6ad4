/*
 * Drives a section screen that shows an audio item while a background playback service runs in the
 * same process. It checks the colours of the item's texts, then checks that a click on the play
 * overlay makes the service's player load the item's audio. The service is built and its binder
 * registered before the activity starts, because the app's controller binds to it when playback
 * begins. The player is then read from the service's private session field and polled until it
 * plays or has already finished.
 */
package flipboard.media

import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.item.AudioView
import flipboard.start.LocalServerApplication
import flipboard.start.ScreenTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** A section's audio item shows its texts light on its dark row; its play button plays the item's audio from the server in the background playback service. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MediaPlaybackTest : ScreenTest() {
    @Test
    fun thePlayButtonPlaysTheItemInTheService() {
        val app = RuntimeEnvironment.getApplication()
        // The system runs the service when the app's controller binds it.
        val service = Robolectric.buildService(MediaPlaybackService::class.java).create().get()
        // Registering the binder under the service's component name makes Robolectric return it to
        // any bindService call for that component, so the app's controller connects to this very
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MediaPlaybackService::class.java), service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))

        val intent = SectionLauncher.fromSectionId("flipboard/topic%2Fpodcasts").buildIntent(app, "test")
        val section = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        screen = section.window.decorView
        // The feed loads asynchronously, so the test polls until an audio row is attached and
        // shown; the next line then takes the first such row.
        waitUntil("the audio item") { all(section.window.decorView).any { it is AudioView && it.isShown } }
        val audio = all(section.window.decorView).first { it is AudioView && it.isShown }
        // Color.luminance runs from 0.0 for black to 1.0 for white, so a value above 0.5 means the
        // title, subtitle and duration texts are each nearer white than black.
        listOf(R.id.item_title, R.id.item_subtitle, R.id.item_duration).forEach { assertTrue(Color.luminance(audio.findViewById<TextView>(it).currentTextColor) > 0.5f) }
        audio.findViewById<View>(R.id.item_play_overlay).performClick()

        // The session is a private field of the service and is read by reflection; its player is
        // the one the click drives.
        val player = ReflectionHelpers.getField<MediaSession>(service, "mediaSession").player
        // STATE_ENDED is accepted as well because a short clip can finish between two polls, and
        // either state shows that playback began.
        waitUntil("the episode to play") { player.isPlaying || player.playbackState == Player.STATE_ENDED }
        // The media item's URI is built on the local server's base URL, so this shows the player
        // loaded the item's own audio path.
        assertEquals(LocalServerApplication.current!!.baseUrl() + "/videos/battery-talk.wav", player.currentMediaItem?.localConfiguration?.uri.toString())
    }
}
