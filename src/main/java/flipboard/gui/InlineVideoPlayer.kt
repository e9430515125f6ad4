/*
 * Wraps one Media3 ExoPlayer that plays an inline video in a PlayerView, optionally with IMA ads
 * in front of it, and reports progress, ad events and play-time totals to a PlaybackCallbacks
 * owner. The expected order is bind (and optionally setAdTagUri), then start, which builds and
 * prepares the player only when not already active, then pauseVideo/stop, and finally clear to
 * forget the binding. Listener callbacks, ad events and a 400 ms progress ticker share the timing
 * fields, so play time and view counts exclude ad breaks. stop releases the player and emits the
 * session totals.
 */
package flipboard.gui

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.core.R
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import flipboard.util.ImaVideoAds
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import app.ads2.VideoSourceResolver

/**
 * The play icon and the control view are optional. Without a control view, playback end pauses the
 * player itself. When shouldMute is false, audio focus is requested on start and abandoned on
 * pause.
 */
internal class InlineVideoPlayer(
    private val playerView: PlayerView,
    private val loadingView: View,
    private val playIcon: View? = null,
    private val shouldMute: Boolean = true,
    private val playerControlView: PlayerControlView? = null,
) {
    private val logger: FlipLog = FlipLog.getOrCreateLog("video")

    private var player: ExoPlayer? = null
    private var videoUri: Uri? = null
    private var mimeType: String? = null
    private var callbacks: PlaybackCallbacks? = null
    /**
     * True between start and stop. It guards player creation and the session-end report.
     */
    private var active = false
    /**
     * Guards startPlayback and pauseVideo so each only runs once per play/pause cycle, even if
     * called repeatedly.
     */
    private var playbackStarted = false
    private var videoWidth = 0
    private var videoHeight = 0
    private var progressDisposable: Disposable? = null
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    private var adStarted = false
    private var inAdBreak = false
    private var adTagUri: Uri? = null
    private var prerollReason: UsageEvent.PrerollReason? = null

    private val adEventListener = AdEvent.AdEventListener { event: AdEvent -> onAdEvent(event) }
    private val adErrorListener = AdErrorEvent.AdErrorListener { event: AdErrorEvent -> onAdError(event) }

    /**
     * Position used by the next startPlayback seek. TIME_UNSET makes ExoPlayer seek to the item's
     * default position.
     */
    private var startPositionMs = C.TIME_UNSET
    private var adsLoader: ImaAdsLoader? = null

    /**
     * Elapsed-realtime mark of the current counted play segment. 0 means no segment is being
     * timed.
     */
    private var playbackStartedAt = 0L
    private var totalPlayTime = 0L
    private var viewCount = 0

    init {
        playIcon?.visibility = View.GONE
        loadingView.visibility = View.GONE
        playIcon?.setOnClickListener(::onPlayIconClick)
    }

    interface PlaybackCallbacks {
        fun onPlayingChanged(isPlaying: Boolean)

        fun onBufferingComplete()

        fun onAdEventReceived(event: AdEvent, isPlayingAd: Boolean) {}

        fun onProgress(progress: Float, videoDurationMillis: Long)

        fun onSessionEnd(totalPlayTimeMillis: Long, totalViewCount: Int)
    }

    private val playerListener: Player.Listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    loadingView.visibility = View.VISIBLE
                }
                Player.STATE_ENDED -> {
                    logger.d { "[${this@InlineVideoPlayer.hashCode()}] playback ended" }
                    // Reports exactly 100 at the end, since the 400 ms ticker may never land on
                    // the final position.
                    callbacks?.onProgress(100f, duration)
                    if (playerControlView == null) {
                        // With a play icon, the player is not paused explicitly; the icon is shown
                        // again. Because the saved position is within 500 ms of the duration,
                        // setStartPosition resets it to 0, so the next start replays from the
                        // beginning.
                        pauseVideo(playIcon == null)
                    }
                }
                Player.STATE_READY -> {
                    loadingView.visibility = View.GONE
                }
                else -> {
                }
            }
            val p = player
            // Checked on every state change, so onBufferingComplete can fire more than once for
            // the same media.
            if (p != null && p.bufferedPercentage == 100) {
                logger.d { "[${this@InlineVideoPlayer.hashCode()}] buffering complete" }
                callbacks?.onBufferingComplete()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                if (!inAdBreak) {
                    // Keeping track of the number of views of this video
                    // Assume that player was seeked to a random position if start delay is larger than 500ms
                    if (currentPosition <= 500L) {
                        viewCount++
                    }
                    playbackStartedAt = SystemClock.elapsedRealtime()
                }
            } else {
                // Closes the open segment. For example, a start at 10000 and a stop at 14500 add
                // 4500 ms.
                if (playbackStartedAt != 0L) {
                    totalPlayTime += SystemClock.elapsedRealtime() - playbackStartedAt
                }
                playbackStartedAt = 0L
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            videoWidth = videoSize.width
            videoHeight = videoSize.height
        }

        override fun onEvents(player: Player, events: Player.Events) {
            if (events.containsAny(
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAYBACK_SUPPRESSION_REASON_CHANGED
                )
            ) {
                // shouldShowPlayButton is negated, so the flag is true when playWhenReady is set,
                // the player is neither idle nor ended, and playback is not suppressed.
                callbacks?.onPlayingChanged(!Util.shouldShowPlayButton(player))
            }
        }
    }

    private fun initializePlayer() {
        logger.d { "[${hashCode()}] initialize player" }
        // An existing player is reused as is and is not re-prepared.
        if (player == null) {
            val player = ExoPlayer.Builder(playerView.context).build()
            player.addListener(playerListener)

            playerView.player = player
            playerControlView?.player = player

            if (shouldMute) {
                player.volume = 0f
            }
            this.player = player

            preparePlayer()
        }
    }

    private fun preparePlayer() {
        // Without a bound URI the player stays created but empty, and bind alone does not prepare
        // it later.
        val player = player ?: return
        val videoUri = videoUri ?: return
        logger.d { "[${hashCode()}] preparing media source: video URI = $videoUri, ad tag URI = $adTagUri" }

        val context = playerView.context
        val dataSourceFactory = DefaultHttpDataSource.Factory()
        dataSourceFactory.setUserAgent(
            Util.getUserAgent(
                context,
                context.getString(R.string.flipboard_app_title)
            )
        )
        // For hosts equal to or under the given domain, saved cookies are sent on every request as
        // one Cookie header, joined with "; ".
        videoUri.host?.takeIf {
            it.equals("ms.videohost.example", ignoreCase = true) ||
                it.endsWith(".ms.videohost.example", ignoreCase = true)
        }?.let { server ->
            VideoSourceResolver.getSavedFtvSet()?.let {
                dataSourceFactory.setDefaultRequestProperties(mapOf("Cookie" to it.joinToString("; ")))
            }
        }
        // A path such as ".../master.m3u8" or an explicit HLS MIME type selects the HLS source.
        // Anything else is treated as a single progressive file.
        val mediaSource: MediaSource =
            if (videoUri.path?.contains("m3u8") == true || HLS_MIME_TYPE.equals(mimeType, ignoreCase = true)) {
                // HLS stream
                val mediaItem = MediaItem.Builder()
                    .setUri(videoUri)
                    .setMimeType(HLS_MIME_TYPE)
                    .build()
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            } else {
                val mediaItem = MediaItem.Builder()
                    .setUri(videoUri)
                    .build()
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            }

        val adTagUri = adTagUri
        // The ad tag is read only here, so setAdTagUri has to be called before start for ads to
        // load.
        if (adTagUri != null) {
            val adsLoader = ImaVideoAds.createAdsLoader(context, adEventListener, adErrorListener)
            adsLoader.setPlayer(player)
            // Wraps the content with IMA ads. The (video, ad tag) pair serves as the ads ID, ad
            // media is loaded progressively through the same HTTP factory, and playerView hosts
            // the ad overlay.
            val mediaSourceFactory = AdsMediaSource(
                mediaSource,
                DataSpec(adTagUri),
                android.util.Pair.create(videoUri, adTagUri),
                ProgressiveMediaSource.Factory(dataSourceFactory),
                adsLoader,
                playerView
            )
            player.setMediaSource(mediaSourceFactory)
            // Kept so releasePlayer can detach and release it together with the player.
            this.adsLoader = adsLoader
        } else {
            player.setMediaSource(mediaSource)
        }

        player.prepare()
    }

    private fun releasePlayer() {
        logger.d { "[${hashCode()}] release player" }
        // Detaches the view and the ads loader before releasing the player, so neither keeps using
        // a released instance.
        playerView.player = null
        adsLoader?.setPlayer(null)
        adsLoader?.release()
        adsLoader = null
        player?.release()
        player = null
    }

    private fun startPlayback(animateFadePlayButton: Boolean = false) {
        if (!playbackStarted) {
            playbackStarted = true

            if (animateFadePlayButton && playIcon != null) {
                // Fades the icon out, then hidePlayIcon hides it and restores alpha 1 for the next
                // time it is shown.
                playIcon.animate()
                    .alpha(0f)
                    .withEndAction {
                        hidePlayIcon()
                    }
            } else {
                playIcon?.visibility = View.GONE
            }

            logger.d { "[${hashCode()}] start video at: $startPositionMs" }
            player?.seekTo(startPositionMs)
            player?.play()

            // Reports playback progress every 400 ms
            progressDisposable = Flowable.interval(400L, TimeUnit.MILLISECONDS)
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer<Long> h@{
                        // Ad breaks are skipped because position and duration then describe the
                        // ad, not the content.
                        if (inAdBreak) {
                            return@h
                        }
                        val duration = duration
                        val currentPosition = currentPosition

                        if (duration > 0) {
                            // For example, 15000 of 60000 ms gives 25. Values outside 0 to 100,
                            // such as those from a TIME_UNSET position, are not reported.
                            val progress = 100f * currentPosition / duration
                            if (progress in 0f..100f) {
                                callbacks?.onProgress(progress, duration)
                            }
                        }
                    }
                )

            if (!shouldMute) {
                playerView.context?.let {
                    val audioManager = it.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // Stored so pauseVideo can abandon focus with the same listener instance.
                    audioFocusListener = AudioManager.OnAudioFocusChangeListener { change ->
                        onAudioFocusChange(change)
                    }
                    audioManager.requestAudioFocus(
                        audioFocusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN
                    )
                }
            }
        }
    }

    private fun hidePlayIcon() {
        playIcon?.visibility = View.GONE
        playIcon?.alpha = 1f
    }

    private fun onAudioFocusChange(state: Int) {
        // Focus changes are not acted upon
    }

    private fun onPlayIconClick(view: View) {
        startPlayback(true)
    }

    private fun onAdError(adErrorEvent: AdErrorEvent) {
        // Overwrites any reason set through setPrerollReason.
        prerollReason = UsageEvent.PrerollReason.ad_load_error
        logger.d { "[${hashCode()}] IMA ad error event: ${adErrorEvent.error}" }
    }

    private fun onAdEvent(event: AdEvent) {
        // Sticky: once an ad has started, the flag stays true until clear.
        adStarted = adStarted || event.type == AdEvent.AdEventType.STARTED
        if (event.type == AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED) {
            // Pausing content for an ad closes the running play-time segment. Resuming content
            // opens a new one directly, without going through onIsPlayingChanged.
            inAdBreak = true
            // Don't count video play time during an ad break
            if (playbackStartedAt != 0L) {
                totalPlayTime += SystemClock.elapsedRealtime() - playbackStartedAt
            }
            playbackStartedAt = 0L
        } else if (event.type == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
            inAdBreak = false
            playbackStartedAt = SystemClock.elapsedRealtime()
        }

        val callbacks = callbacks
        if (callbacks != null) {
            // Receives the ad-break state after this event has updated it.
            callbacks.onAdEventReceived(
                event = event,
                isPlayingAd = inAdBreak
            )
        }
    }

    val aspectRatio: Float
        get() = if (videoWidth > 0 && videoHeight > 0) {
            // For example, 1920x1080 gives about 1.78. It is 0 until the first video size is
            // known.
            1f * videoWidth / videoHeight
        } else {
            0f
        }

    val currentPosition: Long
        get() = player?.currentPosition ?: C.TIME_UNSET
    val duration: Long
        get() = player?.duration ?: C.TIME_UNSET

    fun isAdStarted(): Boolean = adStarted

    fun getPrerollReason(): UsageEvent.PrerollReason? = prerollReason

    fun pausePlayer() {
        // Toggles playback the same way a play/pause button would: it plays if the player
        // currently looks stopped, and pauses otherwise.
        Util.handlePlayPauseButtonAction(player)
    }

    fun pauseVideo(setPlayWhenReady: Boolean = true) {
        if (playbackStarted) {
            playbackStarted = false
            playIcon?.visibility = View.VISIBLE

            // Saving the position lets the next startPlayback seek back to it.
            val position = currentPosition
            setStartPosition(position)
            logger.d { "[${hashCode()}] pause video, current playback position: $startPositionMs" }
            if (setPlayWhenReady) {
                player?.pause()
            }
            progressDisposable?.dispose()
            progressDisposable = null

            if (!shouldMute) {
                val service = playerView.context.getSystemService(Context.AUDIO_SERVICE)
                (service as? AudioManager)?.let { manager ->
                    audioFocusListener?.let { manager.abandonAudioFocus(it) }
                }
            }
        }
    }

    fun setAdTagUri(r: Uri?) {
        adTagUri = r
    }

    fun setStartPosition(position: Long) {
        val duration = player?.duration ?: C.TIME_UNSET

        // With a 60000 ms duration, position 59700 leaves 300 ms, so it stores 0. Position 30000
        // is stored as is. With no known duration it also stores 0.
        startPositionMs = if (duration == C.TIME_UNSET || duration - position < 500) {
            0
        } else {
            position
        }
    }

    fun setPrerollReason(r: UsageEvent.PrerollReason?) {
        prerollReason = r
    }

    fun start() {
        // A second start while active skips initialization and only resumes playback.
        if (!active) {
            initializePlayer()
        }

        startPlayback()
        active = true
    }

    fun stop() {
        // Pauses first, so the ticker is disposed and the position saved before the player is
        // released.
        pauseVideo()
        if (active) {
            logger.d { "[${hashCode()}] session end, total play time: $totalPlayTime ms" }
            callbacks?.onSessionEnd(
                totalPlayTimeMillis = totalPlayTime,
                totalViewCount = viewCount
            )
            // Only the play time is reset here. The view count keeps growing until clear.
            totalPlayTime = 0L
            releasePlayer()
        }
        active = false
    }

    /**
     * Stores the binding and shows the views, but does not create or prepare the player; that
     * happens in start.
     */
    fun bind(videoUrl: String, mimeType: String?, callbacks: PlaybackCallbacks) {
        logger.d { "[${hashCode()}] bind: $videoUrl" }
        playerView.visibility = View.VISIBLE
        playIcon?.visibility = View.VISIBLE
        this.videoUri = Uri.parse(videoUrl)
        this.mimeType = mimeType
        this.callbacks = callbacks
    }

    /**
     * Resets the binding and all counters, but does not release the player; that is left to stop.
     * When no player is held, setStartPosition leaves the start position at 0.
     */
    fun clear() {
        logger.d { "[${hashCode()}] clear" }
        playerView.visibility = View.GONE
        playIcon?.visibility = View.GONE
        loadingView.visibility = View.GONE
        videoUri = null
        mimeType = null
        adTagUri = null
        prerollReason = null
        callbacks = null
        playbackStartedAt = 0L
        totalPlayTime = 0L
        viewCount = 0
        setStartPosition(C.TIME_UNSET)
        adStarted = false
        inAdBreak = false
    }

    fun getStartPosition(): Long = startPositionMs

    companion object {
        private const val HLS_MIME_TYPE = "application/x-mpegURL"
    }
}
