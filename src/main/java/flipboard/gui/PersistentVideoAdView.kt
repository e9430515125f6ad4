/*
 * A floating video ad card that plays an inline VAST video, reports viewing metrics and shrinks
 * smoothly as a collapse percent moves from 0 to 1. bind sets up the player, the verification
 * session and the fired-quartile array for one ad. setActive then starts or stops playback, and
 * the playback callbacks update progress, fire quartile tracking and dismiss the ad once it
 * reaches 100. onMeasure computes the full height and collapseDistance, and onLayout places
 * children and precomputes the end translations that setCollapsePercent multiplies by the percent.
 * bind must run before any click or callback, because adItem, videoUrl, adManager, section and
 * firedQuartileMetrics are lateinit.
 */
package flipboard.gui

import app.ads2.ImpressionTracker
import app.ads2.VideoIntentFactory
import app.ads2.getFlipboardActivity
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.max
import kotlin.math.roundToInt
import flipboard.gui.Activatable
import app.math.RxUtils.normalize
import ads.reporting.AdHelper
import ads.view.VastUtils
import ads.view.VideoAdSession
import app.feed.text.resolveThemeColor
import app.feed.text.setTextOrHide

/**
 * Inflates the given layout into itself, then measures and lays out its children by hand with the
 * MarginViewGroup helpers instead of relying on the layout's own arrangement.
 */
class PersistentVideoAdView(context: Context, layoutResId: Int) :
    MarginViewGroup(context), Activatable, ImpressionTracker.ImpressionListener, Floater<PersistentVideoAdView> {

    private val playerView: PlayerView
    private val playButton: View
    private val loadingIndicator: View

    private val playerController: InlineVideoPlayer
    private val videoContainer: FrameLayout
    private val progressBar: FLProgressBar
    private val captionView: TextView
    private val labelView: TextView
    private val ctaView: TextView
    private val overflowView: View
    private val dismissView: View

    /**
     * Set in bind, so the click handlers and playback callbacks below read it only after a bind
     * that found an ad item.
     */
    private lateinit var adItem: FeedItem
    private lateinit var videoUrl: String

    private val spacing = resources.getDimensionPixelSize(R.dimen.spacing_16)
    /**
     * Computed in onMeasure and reused in onLayout as the y offset where the collapsed content row
     * begins.
     */
    private var collapseDistance: Int = 0

    /**
     * These are the full-collapse offsets computed in onLayout, and setCollapsePercent scales them
     * linearly by the current percent.
     */
    private var containerTranslationY: Float = 0f
    private var progressTranslationY: Float = 0f
    private var labelTranslationX: Float = 0f
    private var labelTranslationY: Float = 0f
    private var labelScale: Float
    private var ctaTranslationY: Float = 0f
    private var overflowTranslationY: Float = 0f
    /**
     * Cached so setCollapsePercent can skip all view updates when the same percent is applied
     * again.
     */
    private var collapsePercent: Float = 0f

    private var dismissListener: FloaterPositionListener? = null

    private val lifecycleHelper: ImpressionTracker

    init {
        LayoutInflater.from(context)
            .inflate(layoutResId, this)

        // Vertical padding only, which the measure and layout passes add to or start from.
        run {
            val padding = resources.getDimensionPixelSize(R.dimen.spacing_12)
            setPadding(0, padding, 0, padding)
            setBackgroundColor(context.resolveThemeColor(R.attr.backgroundDefault))
        }

        playerView = findViewById(R.id.persistent_video_ad_video_player_view)
        playButton = findViewById(R.id.persistent_video_ad_video_play_button)
        loadingIndicator = findViewById(R.id.persistent_video_ad_video_loading_indicator)

        playerController = InlineVideoPlayer(playerView, loadingIndicator, playButton)

        videoContainer = findViewById<FrameLayout>(R.id.persistent_video_ad_video_container).apply {
            setOnClickListener {
                // An empty URL means bind found no playable MP4, so tapping the video does
                // nothing.
                if (videoUrl.isEmpty()) return@setOnClickListener
                // Continue the video in fullscreen
                playerController.pauseVideo()
                // Fullscreen resumes from the inline position and receives the fired-quartile
                // array, so quartiles already reported inline are not fired again.
                VideoIntentFactory.startVideoForResult(
                    getFlipboardActivity(),
                    this,
                    adItem,
                    videoUrl,
                    adItem.videoInfo?.metric_values,
                    vertical = false,
                    currentPosition = playerController.getStartPosition().toInt(),
                    firedQuartileMetrics,
                    section
                ) { data ->
                    data?.extras?.apply {
                        // Adopts the fullscreen copy of the fired flags so inline tracking
                        // continues from the same state.
                        getBooleanArray("video_fired_imp")?.let { firedQuartileMetrics = it }
                        // Bundle.getInt returns 0 when the key is absent, so a missing seek value
                        // makes inline playback restart from the beginning.
                        playerController.setStartPosition(getInt("vast_seek_to").toLong())
                        // When fullscreen played to the end, only the dismiss listener is notified
                        // with the ad's position here.
                        if (getBoolean("result_data_playback_completed")) {
                            adItem.flintAd?.apply {
                                dismissListener?.onFloaterPositionChanged(position)
                            }
                        }
                    }
                }
                // The expand event is tracked right after fullscreen is launched, with the same
                // metric values, verification session and VAST tracking events used inline.
                AdHelper.trackFullscreenExpand(
                    metricValues = adItem.videoInfo?.metric_values,
                    ad = adItem.flintAd,
                    omidSessionInfo = verificationSession,
                    tracking = VastUtils.getTrackingEvents(adItem.vast),
                    fromBriefing = adManager.isExternal()
                )
            }
        }
        progressBar = findViewById(R.id.persistent_video_ad_progress)
        captionView = findViewById(R.id.persistent_video_ad_caption)
        labelView = findViewById(R.id.persistent_video_ad_label)
        ctaView = findViewById<TextView>(R.id.persistent_video_ad_cta).apply {
            setOnClickListener {
                // Navigate to CTA URL
                playerController.pauseVideo()
                // The click is logged before navigation, and navigation happens only when the item
                // carries a flintAd.
                AdManager.logAdClick(VastUtils.getClickTracking(adItem.vast), adItem.flintAd)
                adItem.flintAd?.let { AdManager.handleAdClick(getFlipboardActivity(), null, it, VastUtils.getClickThrough(adItem.vast)) }
            }
        }
        overflowView = findViewById<View>(R.id.persistent_video_ad_overflow).apply {
            // Opens the report dialog for the bound section and item, anchored on the overflow
            // view.
            setOnClickListener { AdHelper.showReportDialog(context, section, adItem, this) }
        }
        dismissView = findViewById<View>(R.id.persistent_video_ad_dismiss).apply {
            // Hidden at first, because setCollapsePercent fades it in only over the last tenth of
            // the collapse.
            visibility = View.INVISIBLE
            alpha = 0f
            setOnClickListener {
                adItem.flintAd?.let { flintAd ->
                    dismissListener?.onFloaterPositionChanged(flintAd.position)
                }
                // The logged progress is the last bar value truncated to a whole percent.
                adManager.dismissPersistentAd()
                FlipboardManager.instance.analytics.logEvent(
                    "persistent_video_ad_dismissed",
                    Bundle().apply { putInt("progress", progressBar.progress.toInt()) }
                )
            }
        }

        // setActive forwards activity changes to this tracker, which reports back through the
        // ImpressionListener methods below.
        lifecycleHelper = ImpressionTracker(this)
        labelScale = 1f
    }

    /**
     * Read once when the view is built, so later config changes do not affect an existing view.
     */
    private val showReportButton = !ConfigManager.getConfig().disableAdReportButton

    private val self = this

    private lateinit var firedQuartileMetrics: BooleanArray
    private lateinit var adManager: AdManager2
    private var persistent2: Boolean = false

    /**
     * The player is cleared and progress reset before the null check, so an ad without an item
     * leaves the view stopped but still holding its earlier bound fields.
     */
    fun bind(adManager: AdManager2, section: Section, ad: Ad, isPersistent: Boolean = false) {
        playerController.clear()
        progress = 0f
        val feedItem = ad.item ?: return
        adItem = feedItem

        // Kept for the overflow report dialog and the fullscreen launch.
        this.section = section

        val mediaFiles = VastUtils.getMediaFiles(feedItem.vast)
        // Without a playable MP4 the video URL stays empty and no verification session is kept.
        videoUrl = ""
        verificationSession = null
        verificationTrackingStarted = false
        persistent2 = isPersistent
        this.adManager = adManager
        // The fired flags come from the manager for this ad, so quartiles already fired survive
        // rebinding the same ad.
        firedQuartileMetrics = adManager.getFiredQuartileMetrics(ad)
        // Caption, CTA and overflow visibility are set only when a media file is chosen, so with
        // no MP4 they keep their previous state.
        VastUtils.selectLargestMp4(mediaFiles)?.uri?.let { url ->
            videoUrl = url
            playerController.bind(url, adItem.mimeType, playerListener)

            val verificationScripts = adItem.flintAd?.vendor_verification_scripts
            val hasImpressionBeenLogged = adItem.flintAd?.impressionLogged ?: false
            // A session is created only when the ad has verification scripts and its impression
            // has not been logged yet.
            verificationSession = if (verificationScripts != null && !hasImpressionBeenLogged) {
                VideoAdSession.create(playerView, context, verificationScripts)
            } else null

            captionView.setTextOrHide(adItem.caption)
            ctaView.setTextOrHide(adItem.cta_text ?: adItem.callToActionText)

            overflowView.visibility = if (!showReportButton) View.GONE else View.VISIBLE
        }
    }

    private var verificationSession: VideoAdSession? = null
    private var verificationTrackingStarted = false

    /**
     * Returns the requested state unchanged, after also toggling the impression tracker.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active) {
            playerController.start()
        } else {
            playerController.stop()
        }
        lifecycleHelper.setActive(active)
        return active
    }

    /**
     * Logs the viewed metric with the elapsed time, flagged as external when the manager reports
     * so.
     */
    override fun onTimeSpent(timeSpentMillis: Long) {
        adItem.adMetricValues?.viewed?.let {
            AdManager.logAdMetricWithValue(it, timeSpentMillis, null, null, adManager.isExternal())
        }
        // The session starts tracking on the first time-spent report and is kept, so later
        // reports never start it again.
        if (!verificationTrackingStarted) {
            verificationSession?.startTracking()
            verificationTrackingStarted = true
        }
    }

    override fun getCollapseDistance(): Int {
        return collapseDistance
    }

    /**
     * Reports an impression that never got logged, and ends verification tracking only when the
     * item has a flintAd.
     */
    override fun onDetached() {
        adItem.flintAd?.let { flintAd ->
            if (!flintAd.impressionLogged) {
                AdManager2.onImpressionNotLogged()
            }
            verificationSession?.finishTracking()
        }
    }

    /**
     * Each layoutTop call returns the space the child used, and adding it to currentTop stacks the
     * video, progress bar and caption vertically.
     */
    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        // Despite its name, this local is the right content edge, not the padding amount.
        val paddingRight = right - left - paddingRight
        val parentBottom = bottom - top
        // Likewise, this local is the bottom content edge, which the bottom row is vertically
        // centered within.
        val paddingBottom = parentBottom - paddingBottom
        var currentTop = paddingTop
        val currentLeft = paddingLeft

        val parentRight = paddingRight

        currentTop += MarginViewGroup.layoutTop(videoContainer, currentTop, currentLeft, parentRight, Gravity.CENTER_HORIZONTAL)
        currentTop += MarginViewGroup.layoutTop(progressBar, currentTop, currentLeft, parentRight, Gravity.CENTER_HORIZONTAL)
        currentTop += MarginViewGroup.layoutTop(captionView, currentTop, currentLeft, parentRight, Gravity.LEFT)
        // The label, overflow and CTA share one row, and the CTA is placed to the left of the
        // overflow by the width that layoutRight returned.
        MarginViewGroup.layoutLeft(labelView, currentLeft, currentTop, paddingBottom, Gravity.CENTER_VERTICAL)
        val overflowWidth = MarginViewGroup.layoutRight(overflowView, parentRight, currentTop, paddingBottom, Gravity.CENTER_VERTICAL)
        MarginViewGroup.layoutRight(ctaView, parentRight - overflowWidth, currentTop, paddingBottom, Gravity.CENTER_VERTICAL)

        val labelOffset = collapseDistance
        // Lay out the dismiss button at the collapsed label position
        val contentCenterY = max(labelView.height, dismissView.height)
        // The dismiss button sits at y = collapseDistance, centered in a row as tall as the taller
        // of label and dismiss; for example, a 40 px label, a 24 px button and an offset of 300
        // put it at y = 308.
        MarginViewGroup.layoutTop(dismissView, labelOffset + (contentCenterY - dismissView.height) / 2, currentLeft, parentRight, Gravity.RIGHT)

        // Calculate translations used to collapse the view

        // Shift container to stick to top, offset for padding
        containerTranslationY = (spacing + (labelOffset - videoContainer.top)).toFloat()

        // Shift progress bar to stick to bottom, accounting for shrinking bottom padding
        progressTranslationY = (parentBottom - spacing - progressBar.bottom).toFloat()

        // Shift label right in line with dismiss button
        labelTranslationX = (dismissView.left - labelView.right).toFloat()
        // Vertically centers the label in the same row as the dismiss button.
        labelTranslationY = (labelOffset + (contentCenterY - labelView.height) / 2 - labelView.top).toFloat()

        // Scale label down to fit
        val labelMarginEnd = dismissView.left - left - videoContainer.width * 0.5f - spacing * 2
        // The label width is capped by the space left of the dismiss button minus half the video
        // width and two spacings; 468 px free against a 600 px label gives a scale of 0.78.
        labelScale = if (labelMarginEnd < labelView.width) labelMarginEnd / labelView.width else 1f

        // Shift CTA and overflow button to stick to bottom
        ctaTranslationY = (parentBottom - spacing - ctaView.bottom).toFloat()
        overflowTranslationY = (parentBottom - spacing - overflowView.bottom).toFloat()
    }

    /**
     * The video width fills the space inside padding and margins, and its height follows 16:9, so
     * 720 px available gives 405 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val containerHorizontalMargins = videoContainer.layoutParams as ViewGroup.MarginLayoutParams
        val widthAvailable = width - paddingLeft - paddingRight - containerHorizontalMargins.leftMargin - containerHorizontalMargins.rightMargin
        val idealHeight = (widthAvailable / (16f / 9f)).roundToInt()
        videoContainer.measure(
            View.MeasureSpec.makeMeasureSpec(widthAvailable, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(idealHeight, View.MeasureSpec.EXACTLY)
        )

        var height = 0
        height += MarginViewGroup.marginHeight(videoContainer)

        measureWithMargins(progressBar, widthMeasureSpec, heightMeasureSpec)
        height += MarginViewGroup.marginHeight(progressBar)

        measureWithMargins(captionView, widthMeasureSpec, heightMeasureSpec)
        height += MarginViewGroup.marginHeight(captionView)

        measureWithMargins(ctaView, widthMeasureSpec, heightMeasureSpec)
        measureWithMargins(overflowView, widthMeasureSpec, heightMeasureSpec)
        val buttonWidths = MarginViewGroup.marginWidth(ctaView) + MarginViewGroup.marginWidth(overflowView)
        // buttonWidths is passed as used width, so the label is measured to fit beside the CTA and
        // overflow.
        measureChildWithMargins(labelView, widthMeasureSpec, buttonWidths, heightMeasureSpec, 0)

        // The shared row adds only its tallest member to the height.
        height += max(
            MarginViewGroup.marginHeight(ctaView),
            max(MarginViewGroup.marginHeight(labelView), MarginViewGroup.marginHeight(overflowView))
        )

        // The dismiss button adds nothing to the height, because it is placed inside the collapsed
        // area.
        measureWithMargins(dismissView, widthMeasureSpec, heightMeasureSpec)

        height += paddingTop + paddingBottom

        // Distance the view collapses, keeping half the video container and the progress bar
        collapseDistance = height -
                (spacing + (videoContainer.measuredHeight * 0.5f).toInt() +
                        progressBar.measuredHeight + spacing)

        // Set pivot points used during collapse
        videoContainer.pivotX = 0f
        videoContainer.pivotY = 0f
        // A pivot at the right edge and vertical middle makes the scaled label shrink toward the
        // dismiss button.
        labelView.pivotX = labelView.width.toFloat()
        labelView.pivotY = labelView.height.toFloat() / 2
        progressBar.pivotX = 0f

        setMeasuredDimension(width, height)
    }

    override fun setOnFloaterDismissListener(listener: FloaterPositionListener?) {
        dismissListener = listener
    }

    override fun getView(): PersistentVideoAdView = self

    /**
     * Applying the same percent twice returns early, relying on the cached collapsePercent.
     */
    override fun setCollapsePercent(collapsePercent: Float) {
        if (this.collapsePercent == collapsePercent) return
        this.collapsePercent = collapsePercent

        // The scale goes from 1 down to 0.5 at full collapse, matching the half video kept in
        // collapseDistance.
        val paddingScale = 1f - 0.5f * collapsePercent
        // Fade out over the first 10% of the collapse, fade in over the last 10%
        val fadeOut = 1f - normalize(collapsePercent.coerceAtMost(0.1f), 0f, 0.1f)
        val fadeIn = normalize(collapsePercent.coerceAtLeast(0.9f), 0.9f, 1f)
        // This alpha is applied to the label, CTA and overflow rather than the container, and it
        // is zero across the middle of the collapse.
        val videoContainerAlpha = when {
            collapsePercent in 0f..0.1f -> fadeOut
            collapsePercent in 0.9f..1f -> fadeIn
            else -> 0f
        }

        videoContainer.apply {
            scaleX = paddingScale
            scaleY = paddingScale
            translationY = containerTranslationY * collapsePercent
        }

        progressBar.apply {
            scaleX = paddingScale
            translationY = progressTranslationY * collapsePercent
        }

        // Views already GONE are skipped so the collapse never brings them back.
        if (captionView.visibility != View.GONE) {
            captionView.apply {
                alpha = fadeOut
                visibility = if (fadeOut == 0f) View.INVISIBLE else View.VISIBLE
            }
        }

        if (labelView.visibility != View.GONE) {
            labelView.apply {
                // The label jumps to its collapsed place at the halfway point instead of moving
                // gradually, while its alpha is zero there.
                translationX = if (collapsePercent <= 0.5f) 0f else labelTranslationX
                translationY = if (collapsePercent <= 0.5f) 0f else labelTranslationY
                scaleX = if (collapsePercent <= 0.5f) 1f else labelScale
                scaleY = if (collapsePercent <= 0.5f) 1f else labelScale
                alpha = videoContainerAlpha
            }
        }

        if (ctaView.visibility != View.GONE) {
            ctaView.apply {
                translationY = ctaTranslationY * collapsePercent
                alpha = videoContainerAlpha
                visibility = if (videoContainerAlpha == 0f) View.INVISIBLE else View.VISIBLE
            }
        }

        // The overflow is driven by the config flag instead of its visibility, matching how bind
        // shows or hides it.
        if (showReportButton) {
            overflowView.apply {
                translationY = collapsePercent * overflowTranslationY
                alpha = videoContainerAlpha
                visibility = if (videoContainerAlpha == 0f) View.INVISIBLE else View.VISIBLE
            }
        }

        // The dismiss button is visible only while fadeIn is above zero, near the end of the
        // collapse.
        dismissView.apply {
            alpha = fadeIn
            visibility = if (fadeIn != 0f) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * The last percent reported by the player, which is reset to 0 on each bind.
     */
    private var progress: Float = 0f

    private val playerListener: InlineVideoPlayer.PlaybackCallbacks = object : InlineVideoPlayer.PlaybackCallbacks {
        override fun onPlayingChanged(isPlaying: Boolean) {
            /* no-op */
        }

        override fun onBufferingComplete() {
            // The verification session is loaded with autoplay once buffering finishes, if bind
            // created one.
            verificationSession?.load(autoPlay = true)
        }

        override fun onProgress(progress: Float, videoDurationMillis: Long) {
            // Repeated values are dropped, so the bar update and quartile tracking run once per
            // distinct progress.
            if (this@PersistentVideoAdView.progress == progress) return
            this@PersistentVideoAdView.progress = progress
            // The bar update and the dismissal are posted to the view's queue, while quartile
            // tracking below runs right away.
            post {
                progressBar.progress = progress
                // Only an exact 100 triggers dismissal, which notifies the listener first and then
                // tells the manager.
                if (progress == 100f) {
                    adItem.flintAd?.apply {
                        dismissListener?.onFloaterPositionChanged(position)
                    }
                    adManager.dismissPersistentAd()
                }
            }

            // The truncated percent and the shared fired flags let the helper fire each quartile
            // once, including those already fired in fullscreen.
            AdHelper.trackVideoQuartile(
                adItem,
                progress.toInt(),
                adItem.videoInfo?.metric_values,
                verificationSession,
                videoDurationMillis.toFloat(),
                context,
                VastUtils.getTrackingEvents(adItem.vast),
                firedQuartileMetrics,
                isExpandMode = false,
                fromBriefing = adManager.isExternal(),
                isPersistent = persistent2,
            )
        }

        override fun onSessionEnd(totalPlayTimeMillis: Long, totalViewCount: Int) {
            val playbackDuration: String? = adItem.videoInfo?.metric_values?.playback_duration
            // Play time is logged only when the ad defines a playback-duration metric and more
            // than 1 ms was played.
            if (playbackDuration != null && totalPlayTimeMillis > 1) {
                AdManager.logAdLoadMetric(playbackDuration, totalPlayTimeMillis, adItem.flintAd, false, false, adManager.isExternal())
            }
        }
    }

    /**
     * Assigned in bind, and used by the overflow dialog and the fullscreen launch.
     */
    private lateinit var section: Section
}
