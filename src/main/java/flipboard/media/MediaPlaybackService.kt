package flipboard.media

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import flipboard.activities.LaunchActivity
import app.math.PendingIntentFlags

/**
 * Background audio playback service.
 */
class MediaPlaybackService : MediaSessionService() {

    /**
     * Stays null until onCreate builds it and is set back to null in onDestroy, so a controller
     * connecting outside that window gets null and is rejected.
     */
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()

        val player = ExoPlayer.Builder(this).build()

        // Configure audio attributes for proper focus handling
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(2) // CONTENT_TYPE_MUSIC
                .setUsage(1) // USAGE_MEDIA
                .build(),
            true // handleAudioFocus
        )

        // Pause playback when audio becomes noisy (headphones unplugged)
        player.setHandleAudioBecomingNoisy(true)

        val mediaSessionBuilder = MediaSession.Builder(this, player)

        // Session activity: the app's launch intent, or LaunchActivity as a fallback
        val contentIntent = packageManager?.getLaunchIntentForPackage(packageName)
            ?: LaunchActivity.createSectionIntent(this, "media_notification")
        // The PendingIntent uses request code 0, so this service always creates it with the same
        // request code.
        mediaSessionBuilder.setSessionActivity(
            PendingIntent.getActivity(this, 0, contentIntent, PendingIntentFlags.getFlags(0, false))
        )

        // The player built above is owned by this session and is released through it in onDestroy.
        mediaSession = mediaSessionBuilder.build()
    }

    /**
     * Returns the media session for this service - null means reject connection.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    /**
     * Called when the service is being terminated.
     * Releases the player and the media session.
     */
    override fun onDestroy() {
        // The player is released before the session, while the session still holds a reference to
        // it.
        mediaSession?.player?.release()
        mediaSession?.release()
        mediaSession = null
        // super.onDestroy runs last, after the player and session have been released.
        super.onDestroy()
    }

    /**
     * Called when the user removes our app's task (swipes from recents).
     * Stop the service if playback is not set to continue or there is nothing to play.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        // The service keeps running after the task is removed only while playback is set to
        // continue and at least one media item is queued. With no session or player, nothing is
        // stopped.
        if (player != null && (!player.playWhenReady || player.mediaItemCount == 0)) {
            stopSelf()
        }
    }
}
