/*
 * Keeps one shared playback state for the app's audio items: the id of the current item and
 * whether it plays. Every control call (startPlayback, play, pause, stopPlayback) first suspends
 * in connect. connect builds the media controller once and registers playerListener on it. After
 * that, the player's own callbacks update currentItemId and playing and pass the change to the
 * listeners. An item's identity is its label, or its media url when it has none, so isCurrentItem
 * and the player's media id agree. getInstance hands out one instance per process, built on the
 * application context.
 */
package app.audio

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.feed.data.AudioItem
import flipboard.media.MediaPlaybackService
import flipboard.service.Section
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Plays the feed's audio items in the background: a media3 [MediaController] connected to the
 * session of [MediaPlaybackService], which keeps playing (with its media notification) while the
 * user reads on. Listeners are told the id of the current item and whether it plays, each time
 * either changes, and once when they are added.
 */
class AudioPlaybackManager private constructor(private val context: Context) {

    /**
     * Copy-on-write, so a listener may add or remove listeners while notifyListeners walks a
     * snapshot of the list.
     */
    private val listeners = CopyOnWriteArrayList<(currentPlayingItemId: String?, isPlaying: Boolean) -> Unit>()
    private var controller: MediaController? = null

    /** The id of the item that was started last, until it is stopped. */
    private var currentItemId: String? = null
    /**
     * Mirrors the player's isPlaying and stays false until the controller reports otherwise.
     */
    private var playing = false

    /**
     * Attached once to the controller in connect, so it also sees changes that were not started by
     * this class.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            playing = isPlaying
            notifyListeners()
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Null when the player has no item left, which clears the current item.
            currentItemId = mediaItem?.mediaId
            notifyListeners()
        }
    }

    fun addListener(listener: (currentPlayingItemId: String?, isPlaying: Boolean) -> Unit) {
        listeners.add(listener)
        // Called at once with the current state, so a new listener need not wait for the next
        // change.
        listener(currentItemId, playing)
    }

    /** Removes a listener that is equal to the one added (a bound function reference is). */
    fun removeListener(listener: (currentPlayingItemId: String?, isPlaying: Boolean) -> Unit) {
        listeners.remove(listener)
    }

    /** True when the item is the one playing or paused now. */
    fun isCurrentItem(item: AudioItem<*>): Boolean = currentItemId != null && currentItemId == mediaIdOf(item)

    /** Plays the item from its start in place of whatever played before. */
    suspend fun startPlayback(item: AudioItem<*>, section: Section) {
        // Artwork falls back from the large url to the medium and then the original one, and with
        // none of them there is no artwork. The section's remote id travels in the extras under
        // section_id.
        val metadata = MediaMetadata.Builder()
            .setTitle(item.title)
            .setArtist(item.artist)
            .setDescription(item.description)
            .setArtworkUri(item.albumArtImage?.let { it.largeURL ?: it.mediumURL ?: it.originalURL }?.let(Uri::parse))
            .setExtras(Bundle().apply { putString(EXTRA_SECTION_ID, section.remoteId) })
            .build()
        val mediaItem = MediaItem.Builder()
            .setMediaId(mediaIdOf(item))
            .setUri(item.mediaUrl)
            .setMediaMetadata(metadata)
            .build()
        // Connecting may suspend the first time; state is only changed once the controller is at
        // hand.
        val player = connect()
        // Set before setMediaItem, so isCurrentItem is already true for this item while the player
        // switches.
        currentItemId = mediaItem.mediaId
        // Replaces the player's whole list with this one item, so the item playing before stops.
        player.setMediaItem(mediaItem)
        player.prepare()
        player.play()
        // Tells listeners about the new item at once; playing keeps its old value until
        // onIsPlayingChanged arrives.
        notifyListeners()
    }

    /** Whether [item] is the current item and plays now. */
    fun isPlaying(item: AudioItem<*>): Boolean = playing && isCurrentItem(item)

    suspend fun pause() {
        connect().pause()
    }

    /** Resumes [item] when it is the current one, else plays it from its start. */
    suspend fun play(item: AudioItem<*>, section: Section) {
        // Example: play on the paused current item resumes where it stopped, while play on any
        // other item restarts playback with that item.
        if (isCurrentItem(item)) connect().play() else startPlayback(item, section)
    }

    /** Stops the current item and forgets it. */
    suspend fun stopPlayback() {
        val player = connect()
        player.stop()
        player.clearMediaItems()
        // Cleared here as well as by the player callback, so listeners see no current item as soon
        // as this call returns.
        currentItemId = null
        playing = false
        notifyListeners()
    }

    /**
     * Two items with the same label count as the same item even when their urls differ.
     */
    private fun mediaIdOf(item: AudioItem<*>): String = item.label ?: item.mediaUrl

    private fun notifyListeners() {
        listeners.forEach { it(currentItemId, playing) }
    }

    /** The controller, connecting to the playback service the first time. */
    private suspend fun connect(): MediaController {
        // Later calls return the cached controller without suspending.
        controller?.let { return it }
        // The token names the playback service, so the controller connects to that service's
        // session.
        val token = SessionToken(context, ComponentName(context, MediaPlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        // Bridges the controller's future to this coroutine: when the future completes, its
        // listener runs on the main thread and resumes with the controller or its failure.
        val connected = suspendCancellableCoroutine<MediaController> { continuation ->
            future.addListener({
                try {
                    continuation.resume(future.get())
                } catch (e: Exception) {
                    // future.get() wraps failures in an ExecutionException, and rethrowing its
                    // cause lets callers see the real error.
                    continuation.resumeWithException(e.cause ?: e)
                }
            }, ContextCompat.getMainExecutor(context))
            // If the caller is cancelled before connecting finishes, the pending controller is
            // released instead of being left connected.
            continuation.invokeOnCancellation { MediaController.releaseFuture(future) }
        }
        // Registered right after connecting, once per controller, so no player change after this
        // point is missed.
        connected.addListener(playerListener)
        controller = connected
        return connected
    }

    companion object {
        private const val EXTRA_SECTION_ID = "section_id"

        @Volatile
        private var instance: AudioPlaybackManager? = null

        @JvmStatic
        fun getInstance(context: Context): AudioPlaybackManager =
            instance ?: synchronized(this) {
                // Double-checked: the volatile read skips the lock once the instance is set, and
                // the second check inside the lock keeps two threads from each building one. The
                // application context keeps the singleton from holding on to an activity.
                instance ?: AudioPlaybackManager(context.applicationContext ?: context).also { instance = it }
            }
    }
}
