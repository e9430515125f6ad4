/*
 * Plays one feed video on TV and switches between a preview layout (back button plus a more-videos
 * list) and a fullscreen layout. createIntent packs the URL, section ids and item ids into an
 * intent, loadIntentExtras turns them back into sections and a feed item, and startPlayback binds
 * the player and waits for a preroll ad decision. Once that decision is in, onResume or
 * applyPreroll starts the video. Player callbacks feed progress and session totals into usage
 * tracking, and the control view calls back through controlCallbacks for navigation and
 * fullscreen. A single-top relaunch arrives in onNewIntent, which reports the old item and then
 * restarts the whole flow for the new one.
 */
package flipboard.activities

import kotlin.collections.lastIndexOf
import app.rx.ApiSubscriber
import app.ads2.VideoIntentFactory
import app.math.ColorUtils
import app.math.DisplayUtils
import app.math.observeOnMain as observeOnUi
import app.usage.UsageEvents
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.InlineVideoPlayer
import flipboard.gui.TvPlayerControlView
import flipboard.gui.bindView
import flipboard.gui.section.SectionTimeSpent
import flipboard.gui.section.SectionUsageTracker
import flipboard.history.ViewHistoryHelper
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.FeedItemUtil
import flipboard.service.FlipboardManager
import flipboard.service.PrerollAdManager
import flipboard.service.PrerollInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog

/**
 * Video player activity for TV.
 *
 * The activity has a "full screen mode", represented as a change to the constraint set for the activity, in which
 * the video player fills the view.
 *
 * Otherwise, the activity is in "preview" mode, with a visible back button and a list of more videos next to
 * the player.
 */
class TvVideoActivity : FlipboardActivity() {

    companion object Launcher {
        /**
         * Builds the launch intent. Optional values are added as extras only when non-null. The
         * item is put into FeedItemCache under the origin section id so that loadIntentExtras can
         * still find it when neither section holds it.
         */
        fun createIntent(
            context: Context,
            videoItem: FeedItem?,
            videoUrl: String,
            mimeType: String?,
            navFrom: String,
            originSectionId: String?,
            moreVideosSectionId: String?,
            singleTop: Boolean,
            startMethod: String?
        ): Intent {
            return Intent(context, TvVideoActivity::class.java).apply {
                putExtra("extra_video_url", videoUrl)
                putExtra("extra_video_mime_type", mimeType)
                originSectionId?.let { putExtra("extra_origin_section_id", originSectionId) }
                moreVideosSectionId?.let { putExtra("extra_more_videos_section_id", it) }
                videoItem?.let {
                    putExtra("extra_feed_item_id", it.id)
                    putExtra("extra_feed_item_social_id", it.flipboardSocialId)
                    // loadIntentExtras looks the item up again with the same origin section id and
                    // both item ids, so these three values must stay in step with that lookup.
                    FeedItemCache.putItemWithSocialId(originSectionId, it)
                }
                putExtra("extra_nav_from", navFrom)
                // With single-top set, launching while this activity is already on top reuses it,
                // and the new video arrives through onNewIntent instead of onCreate.
                if (singleTop) {
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startMethod?.let { putExtra("extra_start_method", startMethod) }
            }
        }
    }

    /**
     * Starts at 0, which matches no real portrait or landscape value, so the first orientation
     * reported by onConfigurationChanged always counts as a change.
     */
    private var lastOrientation: Int = 0

    /** used internally by the activity to track how the user interacted with the video relative to the initial orientation */
    private var userFullscreen = false

    private lateinit var videoUrl: String

    private var videoMimeType: String? = null

    private var originSection: Section? = null

    private var moreVideosSection: Section? = null

    private var currentSection: Section? = null

    private var feedItem: FeedItem? = null

    private lateinit var navFrom: String

    /** calculated / derived values, not from intent */
    private var isVideoPlaying = false

    private lateinit var videoComponent: InlineVideoPlayer

    private val logger = FlipLog.getOrCreateLog("tv_video_activity")

    /**
     * True from the point startPlayback asks for a preroll ad until applyPreroll receives the
     * answer. While it is set, onResume does not start the player.
     */
    private var prerollPending = false

    /**
     * Set when the user moves to the next or previous video from the player controls. It is
     * reported with the playback session and cleared for each new intent.
     */
    private var startedFromPlayer = false

    private var startMethod: String? = null

    /**
     * Filled in by trackQuartileMetrics as playback passes its marks, and replaced with a fresh
     * array for each new video so that marks from the last video don't carry over.
     */
    private var progressMarkers = BooleanArray(5)

    private val loadingView: FLBusyView by bindView(R.id.tv_video_loading)

    private val playerView: PlayerView by bindView(R.id.tv_video_playerView)

    private val playerControlView: TvPlayerControlView by bindView(R.id.tv_video_player_control_view)

    private val titleViewFullscreen: TextView by bindView(R.id.tv_video_fullscreen_title)

    private val backButton: View by bindView(R.id.tv_video_back_button)

    private val backTitleGroup: Group by bindView(R.id.tv_video_back_title_group)

    private val feedContainer: ViewGroup by bindView(R.id.tv_video_feed_container)

    private var moreVideosPanel: MoreVideosView? = null

    /**
     * Last progress value seen, used to drop repeated progress callbacks. It is reset to 0 in
     * onNewIntent.
     */
    private var playbackProgress: Float = 0f

    private val playerListener = object : InlineVideoPlayer.PlaybackCallbacks {
        override fun onPlayingChanged(isPlaying: Boolean) {
            playerControlView.updatePlayPauseButton(isPlaying)
            // Starting playback clears the end-of-video flag, so currentPosition goes back to
            // reporting the real position. The screen is kept on only while the video plays.
            if (isPlaying) {
                isVideoPlaying = false
                playerControlView.updateHideTimeout()
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        override fun onAdEventReceived(event: AdEvent, isPlayingAd: Boolean) {
            PrerollAdManager.onAdEvent(event, isPlayingAd)
        }

        override fun onProgress(progress: Float, videoDurationMillis: Long) {
            // Identical progress values are ignored, so the 100f handling and the quartile
            // tracking run once per distinct value.
            if (playbackProgress == progress) {
                return
            }

            playbackProgress = progress

            // Reaching exactly 100f marks the video as finished and brings up the controls, so the
            // user can pick what to watch next.
            if (progress == 100f) {
                isVideoPlaying = true
                playerControlView.show()
            }

            feedItem?.run {
                // The percentage is truncated, not rounded: a progress of 24.9 is reported as 24.
                val percent = progress.toInt()
                UsageEvents.trackQuartileMetrics(this, originSection, percent, progressMarkers, navFrom)
            }
        }

        override fun onSessionEnd(totalPlayTimeMillis: Long, totalViewCount: Int) {
            if (logger.isEnabled) {
                Log.d(if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "Video total play time $totalPlayTimeMillis ms")
            }
            feedItem?.run {
                // The quartile flags are reduced to the index of the last reached quartile before reporting.
                UsageEvents.trackVideoPlayback(this, originSection, totalPlayTimeMillis, progressMarkers.lastIndexOf(true), totalViewCount, startMethod, startedFromPlayer, videoComponent.isAdStarted(), navFrom, videoComponent.getPrerollReason())
            }
        }

        override fun onBufferingComplete() {

        }
    }

    private val controlCallbacks: TvPlayerControlView.MediaPlayerController = object : TvPlayerControlView.MediaPlayerController {
        // After the video has finished, this reports the full duration instead of the player's
        // position, so the control view shows the end of the timeline.
        override val currentPosition: Long get() {
            return if (isVideoPlaying) videoComponent.duration else videoComponent.currentPosition
        }

        override val duration: Long get() {
            return videoComponent.duration
        }

        // Unlike hasNext, this returns the next item even when it has no video URL.
        override fun getNextItem(): FeedItem? {
            val item = feedItem ?: return null
            val section = currentSection ?: return null
            return section.getNextVideoItem(item, "video")
        }

        // Both hasPrevious and hasNext need a neighbouring item that has a video URL. They return
        // false when there is no section or no current item.
        override fun hasPrevious(): Boolean {
            val section = currentSection ?: return false
            val item = feedItem ?: return false
            val previousItem = section.getPreviousVideoItem(item, "video")
            return previousItem?.videoUrl != null
        }

        override fun hasNext(): Boolean {
            val section = currentSection ?: return false
            val item = feedItem ?: return false
            val nextItem = section.getNextVideoItem(item, "video")
            return nextItem?.videoUrl != null
        }

        override fun hasNavigation(): Boolean {
            if (feedItem == null || currentSection == null) {
                return false
            }
            return feedItem!!.isVideo
        }

        // In a landscape rotation, only a portrait-shaped video needs a new layout, since
        // isFullscreen now reads false for it. Otherwise the activity asks for sensor portrait,
        // and landscapeMode makes the orientation listener clear that flag once the device is held
        // upright.
        override fun exitFullscreen() {
            userFullscreen = false
            if (isLandscapeRotation()) {
                if (isVideoLetterboxed()) {
                    applyLayoutConstraints()
                }
            } else {
                landscapeMode = true
                portraitLocked = false
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }

        // A portrait-shaped video is made fullscreen in portrait: the layout is re-applied
        // directly, or the activity first asks for sensor portrait. A wider video instead forces
        // sensor landscape and sets portraitLocked, which the orientation listener keeps until the
        // device has actually been turned sideways.
        override fun enterFullscreen() {
            userFullscreen = true
            if (isVideoLetterboxed()) {
                if (isLandscapeRotation()) {
                    applyLayoutConstraints()
                } else {
                    landscapeMode = true
                    portraitLocked = false
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            } else {
                landscapeMode = false
                portraitLocked = true
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }

        override val isFullscreen: Boolean get() {
            return this@TvVideoActivity.isFullscreen()
        }

        // Starts the neighbouring video through VideoIntentFactory, passing the current section
        // ids on. Nothing happens when there is no neighbour.
        override fun playNext(method: UsageEvent.PlaybackStartMethodData) {
            val section = currentSection ?: return
            val item = feedItem ?: return
            startedFromPlayer = true
            val nextVideoItem = section.getNextVideoItem(item, "video")
            if (nextVideoItem != null) {
                val originSectionId = originSection?.remoteId
                val moreSectionId = moreVideosSection?.remoteId
                VideoIntentFactory.startVideo(this@TvVideoActivity, originSectionId, moreSectionId, nextVideoItem, null, "media_player", true, true, method.name)
            }
        }

        override fun playPrevious(method: UsageEvent.PlaybackStartMethodData) {
            val item = feedItem ?: return
            val section = currentSection ?: return
            startedFromPlayer = true
            val previousItem = section.getPreviousVideoItem(item, "video")
            if (previousItem != null) {
                val originSectionId = originSection?.remoteId
                val moreSectionId = moreVideosSection?.remoteId
                VideoIntentFactory.startVideo(this@TvVideoActivity, originSectionId, moreSectionId, previousItem, null, "media_player", true, true, method.name)
            }
        }

        override fun togglePlayPause() {
            videoComponent.pausePlayer()
        }

    }
    /**
     * Set when portrait has been forced. The orientation listener clears it when the device is
     * held near 0 or 180 degrees.
     */
    private var landscapeMode: Boolean = false
    /**
     * Set when landscape has been forced. While it is set, the orientation listener ignores
     * readings near portrait, and it is cleared the first time the device reads near 90 or 270
     * degrees.
     */
    private var portraitLocked: Boolean = false
    private var orientationListener: OrientationEventListener? = null

    // Fullscreen unless the device is held in portrait; then only for a portrait-shaped video the user made fullscreen.
    private fun isFullscreen(): Boolean {
        if (isLandscapeRotation()) {
            return isVideoLetterboxed() && userFullscreen
        }
        return true
    }

    /**
     * Returns true when the rotation reported by DisplayUtils equals the portrait or
     * reverse-portrait ActivityInfo constant.
     */
    private fun isLandscapeRotation(): Boolean {
        val rotation = DisplayUtils.getRotation(this)
        return rotation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || rotation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Only real orientation changes lay the view out again and drop the user's fullscreen choice.
     * Other configuration changes go straight to the superclass.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (lastOrientation != newConfig.orientation) {
            applyLayoutConstraints()
            userFullscreen = false
            lastOrientation = newConfig.orientation
        }
        super.onConfigurationChanged(newConfig)
    }

    // All videos are turned "fullscreen" when the screen is rotated to landscape mode otherwise
    // We default to video rectangle size preview mode in the portrait screen mode.
    // Unless the video is uploaded in portrait ratio and it's rotated to fill the screen.
    private fun isVideoLetterboxed(): Boolean {
        // An aspect ratio of 0 (not yet known) counts as not letterboxed. A ratio such as 0.5625
        // passes the test, while 1.78 does not.
        return videoComponent.aspectRatio > 0f && videoComponent.aspectRatio < 1f
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (logger.isEnabled) {
            Log.d(if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "TvVideoActivity onCreate")
        }

        super.onCreate(savedInstanceState)
        autoRotate = false
        // Android requires window features to be requested before setContentView, so this call has
        // to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val intent = intent ?: return

        setContentView(R.layout.tv_video_watch_view)
        // Must be created before applyLayoutConstraints, because isFullscreen reads the player's
        // aspect ratio and the lateinit field would throw if read first.
        videoComponent = InlineVideoPlayer(playerView, loadingView, null, false, playerControlView)

        applyLayoutConstraints()

        // Runs after setContentView because it writes the title view.
        loadIntentExtras(intent)

        loadingView.indeterminateDrawable.colorFilter = ColorUtils.createColorFilter(Color.WHITE)

        playerControlView.mediaPlayerController = controlCallbacks

        // The more-videos list is built only when the origin section was found. It is unsubscribed
        // again in onDestroy.
        val origin = originSection
        if (origin != null) {
            MoreVideosView(this, origin, moreVideosSection, "media_player", feedItem).also {
                it.subscribe()
                feedContainer.addView(it.recyclerView)
                moreVideosPanel = it
            }
        }

        backButton.setOnClickListener { finish() }

        // Each press on the video toggles the controls.
        playerView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (playerControlView.isVisible) {
                    playerControlView.hide()
                } else {
                    playerControlView.show()
                }
            }
            // always report the touch event as handled
            true
        }

        // The back button and title are shown and hidden together with the player controls.
        playerControlView.showHideCallback = { isShowing ->
            backTitleGroup.visibility = if (isShowing) View.VISIBLE else View.GONE
        }

        // Releases a forced orientation back to SCREEN_ORIENTATION_USER once the device has been
        // physically turned to match it and then turned away. It does nothing when system
        // auto-rotate is off or nothing is forced. Each band is 5 degrees wide on either side, so
        // 2 counts as upright and 88 as sideways, while 357 falls in neither band.
        orientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) != 1 || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER) {
                    return
                }
                when {
                    Math.abs(orientation) < 5 || Math.abs(orientation - 180) < 5 -> {
                        when {
                            landscapeMode -> {
                                landscapeMode = false
                            }
                            portraitLocked -> return
                            else -> {
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                            }
                        }
                    }
                    Math.abs(orientation - 90) < 5 || Math.abs(orientation - 270) < 5 -> {
                        when {
                            portraitLocked -> {
                                portraitLocked = false
                            }
                            landscapeMode -> {
                                return
                            }
                            else -> {
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                            }
                        }
                    }
                }
            }
        }.apply { enable() }

        // Playback is bound here, but the video itself only starts from onResume or applyPreroll.
        startPlayback()
    }

    /**
     * Load parameters from intent
     */
    private fun loadIntentExtras(intent: Intent) {
        // A missing video URL makes requireNotNull throw an IllegalArgumentException, which fails
        // the launch.
        videoUrl = requireNotNull(intent.getStringExtra("extra_video_url"))
        videoMimeType = intent.getStringExtra("extra_video_mime_type")

        originSection = intent.getStringExtra("extra_origin_section_id")?.let {
            FlipboardManager.instance.user.findSection(it)
        }
        moreVideosSection = intent.getStringExtra("extra_more_videos_section_id")?.let {
            FlipboardManager.instance.user.findSection(it)
        }
        // Previous/next navigation walks the more-videos section when there is one, and the origin
        // section otherwise.
        currentSection = moreVideosSection ?: originSection

        val feedItemId = intent.getStringExtra("extra_feed_item_id")
        val feedItemSocialId = intent.getStringExtra("extra_feed_item_social_id")

        // The item is looked up first in the more-videos section, then in the origin section, then
        // in the cache filled by createIntent. With no item id, the cache lookup is skipped and
        // the item stays null.
        val feedItem: FeedItem? = moreVideosSection?.findItem(feedItemId)
            ?: originSection?.findItem(feedItemId)
            ?: feedItemId?.let {
                FeedItemCache.getItemWithSocialId(originSection?.remoteId, feedItemId, feedItemSocialId)
            }

        // An activity wrapper is unwrapped, so tracking and navigation work with the inner item.
        this.feedItem = FeedItemUtil.unwrapActivityItem(feedItem)

        navFrom = intent.getStringExtra("extra_nav_from") ?: "unknown"
        startMethod = intent.getStringExtra("extra_start_method")

        // Every load, including each onNewIntent, logs a view and adds a history entry for the
        // resolved item.
        this.feedItem?.let {
            UsageEvents.logItemView(it, originSection, navFrom, null, null)
            ViewHistoryHelper.createAndInsertViewHistoryItem(it)
            titleViewFullscreen.text = it.strippedTitle
        }
    }

    override fun getSourceName(): String {
        return "video"
    }

    /**
     * Hands orientation back to the user setting, the same value the orientation listener uses to
     * release a lock.
     */
    override fun restoreOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    override fun finish() {
        if (logger.isEnabled) {
            Log.d(if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "TvVideoActivity finish")
        }
        super.finish()
        // Section time is reported on finish, and also per video in onNewIntent, while the item
        // view is reported in onDestroy.
        reportViewTime()
    }

    override fun onDestroy() {
        if (logger.isEnabled) {
            Log.d(if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "TvVideoActivity onDestroy")
        }
        // Stops the listener, player and panel subscription that onCreate set up, then reports the
        // item viewed.
        super.onDestroy()

        orientationListener?.disable()
        videoComponent.stop()
        moreVideosPanel?.unsubscribe()

        reportItemViewed()
    }

    /**
     * Time is the accumulated activeTime plus the span since the last resume, if any: 30000 ms of
     * active time plus a resume 5000 ms ago gives 35000 ms. Nothing is recorded without an origin
     * section.
     */
    private fun reportViewTime() {
        val section = originSection ?: return
        var timeSpent: Long = activeTime
        if (resumeTimestamp > 0) {
            timeSpent += System.currentTimeMillis() - resumeTimestamp
        }
        SectionUsageTracker.record(SectionTimeSpent(section.remoteId, timeSpent))
    }

    /**
     * If applyPreroll is called while the activity is paused, it only clears the pending flag, and
     * the next onResume starts the player instead.
     */
    private fun applyPreroll(preroll: PrerollInfo) {
        videoComponent.setAdTagUri(preroll.adTagUri)
        videoComponent.setPrerollReason(preroll.reason)
        if (prerollPending) {
            if (isResumed) {
                videoComponent.start()
            }
            prerollPending = false
        }
    }

    /**
     * When there is no origin section or item, or the item disallows prerolls, the reason is set
     * to invalid_feed_item at once and no ad is requested. Otherwise playback waits for
     * tryToLoadAd, whose result is handled on the main thread.
     */
    private fun startPlayback() {
        videoComponent.bind(videoUrl, videoMimeType, playerListener)

        // Tells the ad manager that a new video is now bound, before any ad is requested for it.
        PrerollAdManager.onVideoChanged()

        val section = originSection
        val item = feedItem
        if (section == null || item == null || !item.adPreRollOk) {
            applyPreroll(PrerollInfo(UsageEvent.PrerollReason.invalid_feed_item))
            return
        }

        prerollPending = true
        PrerollAdManager.registerForegroundListener()

        PrerollAdManager.tryToLoadAd(section, item)
            .observeOnUi()
            .doOnNext { prerollInfo -> applyPreroll(prerollInfo) }
            .subscribe(ApiSubscriber())
    }

    /**
     * The figure that includes the span since the last resume is only logged. The tracking call
     * receives activeTime alone.
     */
    private fun reportItemViewed() {
        val item = feedItem ?: return

        var timeSpent = activeTime
        if (resumeTimestamp > 0) {
            timeSpent += System.currentTimeMillis() - resumeTimestamp
        }

        if (logger.isEnabled) {
            Log.d(if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "VideoActivity item viewed time spent: $timeSpent ")
        }

        UsageEvents.trackItemViewed(item, originSection, false, 1, 1, activeTime, navFrom, null)
    }

    override fun onNewIntent(newIntent: Intent) {
        if (logger.isEnabled) {
            Log.d(if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "TvVideoActivity onNewIntent")
        }
        super.onNewIntent(getIntent())

        // make sure the player has been told to stop and reset it's state
        setIntent(newIntent)

        // The player is stopped and cleared, and every per-video counter is reset, before the new
        // video binds, so no progress or quartile state leaks across videos.
        videoComponent.stop()
        isVideoPlaying = false
        videoComponent.clear()

        playbackProgress = 0f
        progressMarkers = BooleanArray(5)
        startedFromPlayer = false

        // These reports run before loadIntentExtras, so they still describe the previous item and
        // section. activeTime is zeroed afterwards so that the new video starts its own count.
        reportItemViewed()
        reportViewTime()
        activeTime = 0

        loadIntentExtras(intent)
        startPlayback()

        // Keeps the more-videos list pointing at the video now playing.
        moreVideosPanel?.setCurrentVideo(feedItem)
    }

    override fun onResume() {
        // Window fullscreen flags are applied on every resume, before the superclass runs.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        if (logger.isEnabled) {
            Log.d(if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "TvVideoActivity onResume")
        }
        super.onResume()

        // The player starts only once the preroll decision is known. Otherwise applyPreroll starts
        // it when the answer arrives.
        if (!prerollPending) {
            videoComponent.start()
        }
    }

    override fun onPause() {
        if (logger.isEnabled) {
            Log.d(if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name, "TvVideoActivity onPause")
        }
        super.onPause()

        // Pausing also hides the controls, which through showHideCallback hides the back button
        // and title too.
        videoComponent.pauseVideo()
        playerControlView.hide()
    }

    /**
     * Applies the fullscreen or the preview constraint set and sets which views belong to the back button group.
     */
    private fun applyLayoutConstraints() {
        // Both branches clone a constraint set from a layout resource and apply it to the root
        // layout. Which one is used depends on isFullscreen at the moment of the call.
        val layout = findViewById<ConstraintLayout>(R.id.tv_video_main)

        if (isFullscreen()) {
            ConstraintSet().apply {
                clone(this@TvVideoActivity, R.layout.tv_video_fullscreen_constraint_set)
                applyTo(layout)
            }
            // In fullscreen the title joins the back button in the group, so the two appear and
            // disappear with the controls.
            backTitleGroup.referencedIds = intArrayOf(R.id.tv_video_fullscreen_title, R.id.tv_video_back_button)
        } else {
            ConstraintSet().apply {
                clone(this@TvVideoActivity, R.layout.tv_video_watch_view)
                applyTo(layout)
            }
            // In preview only the back button belongs to the group, so the fullscreen title is no
            // longer shown and hidden along with the controls.
            backTitleGroup.referencedIds = intArrayOf(R.id.tv_video_back_button)
        }
    }
}
