/*
 * Plays a storyboard video inside a carousel page, with a spinner, a play button and an optional
 * overlay. bind resets per-item state, wires video state events to the spinner and play button,
 * and hooks duration callbacks to ad progress reporting. Playback depends on account eligibility.
 * Eligible accounts autoplay when the page becomes active. Others must tap the play button, which
 * sets the URL and starts playback. Loop and watch-time metrics are logged when the page goes
 * inactive and on time-spent callbacks from the ImpressionTracker.
 */
package flipboard.gui.section.item

import flipboard.gui.Activatable
import app.rx.ApiSubscriber
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import ads.reporting.AdHelper
import ads.view.VastUtils
import app.ads2.CrashReporter
import app.ads2.ImpressionTracker
import app.ads2.VideoSourceResolver
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.id
import flipboard.gui.section.CarouselPageListener
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section

class StoryboardVideoView(
    context: Context
) : FrameLayout(context), CarouselPageListener, ChildViewHolder, ImpressionTracker.ImpressionListener,
    Activatable {
    /**
     * Set only in bind. The play button handler, reportVideoMetrics and getItem all need bind to
     * have run first.
     */
    private lateinit var feedItem: FeedItem
    private val videoView by id<FLFlippableVideoView>(R.id.storyboard_video_view)
    private val videoFrame by id<FrameLayout>(R.id.storyboard_video_frame)
    val progressBar by id<ProgressBar>(R.id.storyboard_progress_bar)
    val playButton by id<View>(R.id.storyboard_video_play_button)
    private var overlayView: StoryboardOverlayView? = null

    /**
     * Receives setActive calls and reports back through onTimeSpent, because this view is its
     * listener.
     */
    private val videoStateController = ImpressionTracker(this)
    /**
     * Tracks the views added to videoFrame so the next bind can remove them before adding new
     * ones.
     */
    private val pageViews = arrayListOf<View>()
    /**
     * Five flags passed to AdHelper.reportVideoProgress as reportedEvents. They are cleared in
     * bind so a new item can report its events again.
     */
    private val overlayFlags = BooleanArray(5)

    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard_video, this)

        // Needed for ineligible accounts, where bind does not set the video URL. It is set here
        // just before playing.
        playButton.setOnClickListener {
            playButton.visibility = View.GONE
            videoView.setVideoUrl(getItem().customizerVideoUrl)
            videoView.play()
        }
    }

    /**
     * The loop count is logged as the player's count plus one, so 2 finished loops logs 3. The
     * count is then reset so the next report starts fresh.
     */
    private fun reportVideoMetrics() {
        feedItem.metricValues?.loops?.let { loops ->
            val loopCount = videoView.getLoopCount() + 1L
            AdManager.logAdLoadMetric(loops, loopCount, feedItem.flintAd, false, null, false)
            videoView.resetLoopCount()
        }

        val playbackDuration = feedItem.metricValues?.playback_duration
        if (playbackDuration != null) {
            val totalWatchedTime = videoView.getTotalWatchedTime()
            // Watched time is logged only when it is greater than 1, so near-zero viewing is not
            // logged.
            if (totalWatchedTime > 1) {
                AdManager.logAdLoadMetric(playbackDuration, totalWatchedTime, feedItem.flintAd, false, null, false)
            }
        }
    }

    override fun supportsOffset(offset: Int) = true

    override fun setActive(active: Boolean): Boolean {
        videoStateController.setActive(active)

        // Returns the requested state unchanged after forwarding it to the tracker.
        return active
    }

    override fun onTimeSpent(timeSpentMillis: Long) {
        // Metrics are logged only while the view is visible.
        if (visibility == View.VISIBLE) {
            reportVideoMetrics()
        }
    }

    override fun getItem() = feedItem

    override fun getView() = this

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.feedItem = item
        // Clears the previous item's progress flags and overlay views, so a recycled view starts
        // clean.
        overlayFlags.fill(false)

        pageViews.forEach(videoFrame::removeView)
        pageViews.clear()

        // Only eligible accounts get the URL up front. Others wait for the play button click.
        if (VideoSourceResolver.isAccountEligible)
            videoView.setVideoUrl(item.customizerVideoUrl)
        videoView.setIconVisible(true)
        // With no render hints, the video starts muted.
        val muted = feedItem.itemRenderHints?.autoplayWithoutSound ?: true
        videoView.setMuted(muted)

        // Ad click logging is attached only when the item has video info. Otherwise the frame
        // ignores clicks.
        if (feedItem.videoInfo != null) {
            videoFrame.setOnClickListener {
                AdManager.logAdClick(item.clickTrackingUrls, item.flintAd)
            }
        } else {
            videoFrame.isClickable = false
        }

        // Prepared and Paused show the play button. Preparing and Buffering show the spinner only
        // while the play button is hidden, so the two never overlap. Playing, Stopped and Buffered
        // just hide the spinner.
        videoView.videoStateObservable.safeSubscribe(object : ApiSubscriber<FLFlippableVideoView.VideoStateEvent>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateEvent) {
                when (videoStateMessage.type) {
                    VideoState.Prepared -> {
                        progressBar.visibility = View.GONE
                        playButton.visibility = View.VISIBLE
                    }
                    VideoState.Error -> CrashReporter.logException(IllegalStateException("Error playing video"))
                    VideoState.Preparing, VideoState.Buffering -> if (playButton.visibility != View.VISIBLE) progressBar.visibility = View.VISIBLE
                    VideoState.Paused -> {
                        progressBar.visibility = View.GONE
                        playButton.visibility = View.VISIBLE
                    }
                    VideoState.Playing, VideoState.Stopped, VideoState.Buffered -> {
                        progressBar.visibility = View.GONE
                    }
                    else -> {}
                }
            }
        })
        // Each duration update reports progress against the item's VAST tracking events, with
        // midpoint and completion reporting turned off.
        videoView.setDurationCallback {
            feedItem.run {
                AdHelper.reportVideoProgress(
                    duration = it,
                    metricValues = metricValues,
                    impressionTrackingUrls = VastUtils.getTrackingEvents(vast),
                    reportedEvents = overlayFlags,
                    reportMidpoint = false,
                    reportCompletion = false
                )
            }
        }

        // An overlay is built only for a non-empty customization list. It starts at index 0 and is
        // added to pageViews so the next bind removes it.
        feedItem.overlayCustomizations?.let {
            if (it.isNotEmpty()) {
                overlayView = StoryboardOverlayView(context).apply {
                    this.index = 0
                    bind(parentSection, section, item)
                    videoFrame.addView(this)
                    pageViews.add(this)
                }
            }
        }
    }

    override fun isVideoTile() = true
    override fun onUnbind() = Unit

    /**
     * Eligible accounts autoplay: the play button is hidden and the page state plays or pauses the
     * video. Ineligible accounts show the play button when the page is active. For both, leaving
     * the page pauses playback and logs metrics. The overlay always receives the page state.
     */
    override fun setCarouselPageActive(pageActive: Boolean) {
        val eligible = VideoSourceResolver.isAccountEligible
        videoView.setPageActive(pageActive)
        videoView.setAutoPlay(eligible)

        if (eligible) {
            playButton.visibility = View.GONE
            if (pageActive) {
                videoView.play()
            } else {
                videoView.pause()
                reportVideoMetrics()
            }
        } else {
            if (pageActive) {
                playButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } else {
                videoView.pause()
                reportVideoMetrics()
            }
        }

        overlayView?.setCarouselPageActive(pageActive)
    }
}
