package audio

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.feed.data.AudioItem
import flipboard.media.MediaPlaybackService
import flipboard.model.FeedItem
import flipboard.service.Section
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Plays feed audio items through the app's [MediaPlaybackService], so playback goes on in the
 * background with its media notification. One instance (one connection to the service) serves the
 * whole app.
 */
class AudioPlayer private constructor(private val controller: MediaController) {

    /** Whether [audioItem] is the item loaded in the player and is playing now. */
    fun isPlaying(audioItem: AudioItem<FeedItem>): Boolean {
        return controller.isConnected && controller.isPlaying &&
            controller.currentMediaItem?.mediaId == mediaIdOf(audioItem)
    }

    fun pause() {
        if (controller.isConnected) {
            controller.pause()
        }
    }

    /**
     * Plays [audioItem] (of [section]) from where it was left when it is the loaded item,
     * else from its start instead of whatever played before.
     */
    fun play(audioItem: AudioItem<FeedItem>, section: Section) {
        if (!controller.isConnected) return
        val mediaId = mediaIdOf(audioItem)
        if (controller.currentMediaItem?.mediaId != mediaId) {
            val metadata = MediaMetadata.Builder()
                .setTitle(audioItem.title)
                .setArtist(audioItem.artist ?: audioItem.postedBy)
                .setAlbumTitle(section.title)
                .setDescription(audioItem.description)
                .setArtworkUri(audioItem.albumArtImage?.largestUrl?.let { Uri.parse(it) })
                .build()
            val mediaItem = MediaItem.Builder()
                .setMediaId(mediaId)
                .setUri(audioItem.mediaUrl)
                .setMediaMetadata(metadata)
                .build()
            controller.setMediaItem(mediaItem)
            controller.prepare()
        }
        controller.play()
    }

    private fun mediaIdOf(audioItem: AudioItem<FeedItem>): String = audioItem.id ?: audioItem.mediaUrl

    companion object {
        @Volatile
        private var instance: AudioPlayer? = null

        /** The app's player, connecting to the playback service on first use. */
        suspend fun getInstance(context: Context): AudioPlayer {
            instance?.takeIf { it.controller.isConnected }?.let { return it }
            val appContext = context.applicationContext
            val token = SessionToken(appContext, ComponentName(appContext, MediaPlaybackService::class.java))
            val future = MediaController.Builder(appContext, token).buildAsync()
            val controller = suspendCancellableCoroutine { continuation ->
                future.addListener({
                    try {
                        continuation.resume(future.get())
                    } catch (e: Exception) {
                        continuation.resumeWithException(e.cause ?: e)
                    }
                }, ContextCompat.getMainExecutor(appContext))
                continuation.invokeOnCancellation { MediaController.releaseFuture(future) }
            }
            return AudioPlayer(controller).also { instance = it }
        }
    }
}
