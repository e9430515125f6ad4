/*
 * Renders a promoted-video ad card in one of two modes, chosen in bind by whether the item carries
 * VAST data: a VAST player with a label, caption and call-to-action footer, or a plain promoted
 * video with title, description and call-to-action text. bind fills in the text and creates the
 * verification session. Whenever the measured size changes, onMeasure picks the largest MP4,
 * decides whether the video is vertical, sets the video URL and installs click handlers, and
 * onLayout then places the children for the active mode. onResume and onTimeSpent bracket one
 * tracking period that counts impressions and logs metrics. lastSeekPosition and
 * videoFiredImpressions carry the playback position and progress-event flags to and from the
 * full-screen player.
 */
package flipboard.gui.section.item

import flipboard.gui.Activatable
import io.reactivex.rxjava3.disposables.Disposable
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.math.ColorUtils
import app.ads2.CrashReporter
import app.ads2.ImpressionTracker
import app.ads2.VideoIntentFactory
import app.ads2.flipboardActivity
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FeedItemView
import flipboard.gui.viewRef
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import ads.reporting.AdHelper
import app.rx.ApiSubscriber
import app.rx.bindTo
import app.feed.text.UiUtils
import app.feed.text.setTextOrHide
import ads.view.VastUtils
import ads.view.VideoAdSession
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * The view is its own impression listener: videoAdHelper is built with this view, and setActive
 * forwards activation changes to it.
 */
class VideoAdItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FeedItemView(context, attrs, defStyle), AdItemHost, Activatable, ImpressionTracker.ImpressionListener {

    private val promotedLabel by viewRef<FLTextView>(R.id.promoted_label)
    private val videoFrame by viewRef<FrameLayout>(R.id.promoted_video_frame)
    private val videoText by viewRef<LinearLayout>(R.id.promoted_video_text)
    private val playButton by viewRef<ImageView>(R.id.promoted_video_play_button)
    private val videoView by viewRef<FLFlippableVideoView>(R.id.promoted_video_video_view)
    private val progressBar by viewRef<ProgressBar>(R.id.promoted_video_progress_bar)
    private val fallbackImage by viewRef<FLMediaView>(R.id.promoted_video_fallback_image)
    val title by viewRef<FLTextView>(R.id.promoted_video_title)
    val description by viewRef<FLTextView>(R.id.promoted_video_description)
    private val callToActionView by viewRef<FLTextView>(R.id.promoted_video_call_to_action)
    private val vastCallToActionButton by viewRef<TextView>(R.id.vast_call_to_action)
    private val vastLabel by viewRef<TextView>(R.id.vast_video_label)
    private val captionTextView by viewRef<TextView>(R.id.vast_video_caption)
    private val vastFooterLayout by viewRef<View>(R.id.vast_video_footer)

    /**
     * Set by bind. Most methods read it null-safely, so before bind they do nothing or fall back
     * to defaults; for example, resolveVideoUrl returns null.
     */
    var feedItem: FeedItem? = null
    private var videoInfo: Ad.VideoInfo? = null
    /**
     * True when the bound item has non-null VAST data. It selects the layout, the click handlers,
     * the visibility rules and when the verification session is finished.
     */
    private var isVast: Boolean = false
    /**
     * Changed only through setBlend. When true, vertical detection is turned off, theme colors are
     * used instead of the item's colors, and VAST content is stacked and centered.
     */
    private var isBlend: Boolean = false
    /**
     * Recomputed in onMeasure only when the measured size changes. applyTextStyle reads whatever
     * value is current when it runs.
     */
    private var isVerticalVideo: Boolean = false
    /**
     * Null means there is nothing to play. onMeasure then shows the fallback image, the connection
     * observer never calls play, and the playback click handlers are not installed.
     */
    private var videoUrl: String? = null
    private val videoAdHelper = ImpressionTracker(this)
    /**
     * Five flags for video progress events. They are passed to AdHelper.trackVideoQuartile and to
     * the full-screen player, and are replaced by the array that player returns.
     */
    private var videoFiredImpressions = BooleanArray(5) { false }
    /**
     * Atomic because it is incremented inside the ad-log subscription and read in onTimeSpent.
     */
    private val impressionCounter = AtomicInteger()
    private var adSubscription: Disposable? = null
    private var isActive: Boolean = false
    /**
     * Position in milliseconds at which to resume playback. The Prepared handler seeks only when
     * the value is greater than zero and then resets it to -1, so both -1 and 0 mean no seek.
     */
    private var lastSeekPosition = -1
    private var verificationSession: VideoAdSession? = null
    var section: Section? = null

    override fun getItem(): FeedItem? =
        feedItem

    override fun getView(): VideoAdItemView =
        this

    override fun isSwipeable(): Boolean =
        false

    override fun isHandlingOffset(offset: Int): Boolean {
        return false
    }

    /**
     * isVast must be set before bindServerData and createVerificationSession, because both branch
     * on it. For the plain video, the label shows the item's reason text, or the sponsored string
     * when there is none. The VAST footer starts invisible and is revealed by
     * showVideoOrPlayButton or showFallbackImage.
     */
    override fun bind(parentSection: Section?, sect: Section, item: FeedItem) {
        section = sect
        feedItem = item
        videoInfo = item.getVideoInfo()
        isVast = feedItem?.vast != null
        applyTextStyle()
        if (isVast) {
            vastFooterLayout?.visibility = View.INVISIBLE
        } else {
            val reasonText = item.reason?.text
            if (reasonText != null) {
                promotedLabel?.text = reasonText
            } else {
                promotedLabel?.text = context.getString(R.string.sponsored_title)
            }
        }
        bindServerData()
        createVerificationSession()
        // Each buffering update at or above 100 percent tells the verification session that the
        // media has loaded.
        videoView?.setOnBufferingUpdateListener { _, percent ->
            if (percent >= 100) {
                verificationSession?.load(true)
            }
        }
        tag = item
    }

    /**
     * Fills in text from the item: VAST fields and a click handler for the footer button, or
     * title, description and call-to-action text for the plain video. VAST playback does not loop.
     */
    private fun bindServerData() {
        feedItem?.let { item ->
            if (isVast) {
                videoView?.setLooping(false)
                vastLabel.setTextOrHide(item.reason?.text)
                captionTextView.setTextOrHide(item.caption)
                vastCallToActionButton.setTextOrHide(item.cta_text ?: item.callToActionText)
                vastCallToActionButton?.setOnClickListener {
                    // Saves the current position so the next Prepared state seeks back to it. The
                    // value is -1 while the duration is still unknown, which is zero or less.
                    lastSeekPosition = if (videoView!!.duration > 0) {
                        videoView!!.currentPosition
                    } else {
                        -1
                    }
                    // The click is always logged first. If the item has no flintAd, the lambda
                    // returns before handleAdClick, so the click is logged but not handled.
                    AdManager.logAdClick(VastUtils.getClickTracking(feedItem?.vast), feedItem?.flintAd)
                    AdManager.handleAdClick(
                        flipboardActivity, section, feedItem?.flintAd ?: return@setOnClickListener,
                        VastUtils.getClickThrough(feedItem?.vast)
                    )
                }
            } else {
                title?.text = item.title
                description?.text = item.description
                callToActionView.setTextOrHide(feedItem?.cta_text ?: feedItem?.callToActionText)
            }
        }
    }

    /**
     * Starts a tracking period that onTimeSpent ends. Only the plain video signals playback start
     * here; the VAST session is finished on detach instead.
     */
    override fun onResume() {
        verificationSession?.startTracking()
        if (!isVast) {
            verificationSession?.startPlayback()
        }
        // The impression count restarts for each tracking period. It is read and reported in
        // onTimeSpent.
        impressionCounter.set(0)
        // Uses an identity comparison, so only emissions that are the same Ad instance as this
        // item's flintAd raise the count. The subscription is disposed in onTimeSpent.
        adSubscription = AdManager.adLogSubject
            .doOnNext { ad ->
                if (ad === feedItem?.flintAd) {
                    impressionCounter.incrementAndGet()
                }
            }
            .subscribe()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Playback starts whenever the connection reports connected, bound to this view's
        // lifetime. Nothing is played while no video URL has been resolved during measure.
        FlipboardManager.instance.networkManager.connectionStates()
            .filter { it.isConnected && videoUrl != null }
            .bindTo(this)
            .subscribe {
                videoView?.play()
            }
    }

    override fun onDetachedFromWindow() {
        // Only the VAST session is finished here. The non-VAST session is finished and recreated
        // at the end of each tracking period in onTimeSpent.
        if (isVast) {
            verificationSession?.finishTracking()
        }
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        applyTextStyle()
        // Adds the underline flag to the existing paint flags, keeping the others.
        callToActionView.setPaintFlags(callToActionView.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        // Video state changes drive the spinner, the play button or footer, the deferred seek and
        // the error fallback. States not listed are ignored.
        videoView?.getVideoStateObservable()?.doOnNext { event -> val videoState = event.type
            when (videoState) {
                FLFlippableVideoView.VideoState.Playing, FLFlippableVideoView.VideoState.Paused,
                FLFlippableVideoView.VideoState.Stopped -> showVideoOrPlayButton()

                FLFlippableVideoView.VideoState.Preparing -> progressBar?.visibility = View.VISIBLE
                FLFlippableVideoView.VideoState.Prepared -> {
                    // Restores a position saved by a click or returned from the full-screen
                    // player, then clears it so the seek happens once.
                    if (lastSeekPosition > 0) {
                        videoView!!.seekTo(lastSeekPosition)
                        lastSeekPosition = -1
                    }
                }

                FLFlippableVideoView.VideoState.Error -> {
                    CrashReporter.logException(IllegalStateException("Error playing video"))
                    // Without a poster image the error is only logged and the video view stays
                    // visible.
                    if (feedItem?.posterImage != null) {
                        showFallbackImage()
                    }
                }

                else -> return@doOnNext
            }
        }?.subscribe(ApiSubscriber())
    }

    /**
     * Positions children by mode: VAST vertical, VAST horizontal, blend, then plain vertical or
     * horizontal. It relies on the sizes set in onMeasure.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val adjustedWidth = right - left
        val helper = FeedItemView
        val padding = paddingLeft
        val rightWithPadding = adjustedWidth - paddingRight
        if (isVast) {
            if (isVerticalVideo) {
                // For vertical VAST, the video frame fills from the top and the footer is pinned
                // to the bottom inside the padding, so the footer lies over the video.
                helper.layoutBottom(vastFooterLayout, height - paddingBottom, padding, rightWithPadding, Gravity.CENTER_VERTICAL)
                helper.layoutTop(videoFrame, 0, 0, adjustedWidth, Gravity.CENTER)
            } else if (!isBlend) {
                // Centers the video and footer vertically. Example: height 1000, video 405 and
                // footer 100 leave 495, so the frame starts at 247.
                val rangeHeight =
                    height - (videoView!!.measuredHeight + vastFooterLayout!!.measuredHeight)
                val frameOffset = rangeHeight / 2
                helper.layoutTop(videoFrame, frameOffset, 0, adjustedWidth, Gravity.CENTER)
                // Half the gap between the measured and scaled video heights. Subtracting it
                // places the footer where the scaled video ends rather than at the bottom of the
                // frame.
                val videoOffset = (videoView!!.measuredHeight - videoView!!.scaledHeight) / 2
                helper.layoutTop(
                    vastFooterLayout,
                    frameOffset + videoView!!.measuredHeight - videoOffset,
                    0,
                    adjustedWidth,
                    Gravity.CENTER
                )
            } else {
                // Blend padding is applied here, during layout. margin is then reused to hold the
                // combined frame and footer height.
                var margin = resources.getDimensionPixelSize(R.dimen.item_space)
                val verticalPadding = resources.getDimensionPixelSize(R.dimen.item_space_more)
                setPadding(margin, verticalPadding, margin, verticalPadding)
                vastFooterLayout?.setPadding(0, margin, 0, 0)
                margin = videoFrame!!.measuredHeight + vastFooterLayout!!.measuredHeight
                val heightWithLabel =
                    if (promotedLabel?.visibility != View.GONE) margin + promotedLabel!!.measuredHeight else margin
                // Example: frame 405, footer 100 and a visible label of 50 give 555, so with
                // height 1000 the label starts at 222, the video at 272 and the footer at 677.
                val startTop = (height - heightWithLabel) / 2

                // layoutTop returns the laid out child's height, so each child starts where the previous one ends
                val videoTop = startTop + helper.layoutTop(
                    promotedLabel, startTop, 0, adjustedWidth,
                    Gravity.CENTER_VERTICAL
                )
                val footerTop = videoTop + helper.layoutTop(videoFrame, videoTop, 0, adjustedWidth, Gravity.CENTER)

                helper.layoutTop(vastFooterLayout, footerTop, 0, adjustedWidth, Gravity.CENTER)

            }
        } else {
            // The plain video always has its label at the top, inside the horizontal padding.
            helper.layoutTop(promotedLabel, 0, padding, rightWithPadding, Gravity.NO_GRAVITY)
            if (isVerticalVideo) {
                // The text block's bottom sits item_space_extra above the card's bottom, over the
                // full-height video frame.
                val margin = height - resources.getDimensionPixelSize(R.dimen.item_space_extra)
                helper.layoutBottom(videoText, margin, padding, rightWithPadding, Gravity.CENTER_VERTICAL)
                helper.layoutTop(videoFrame, 0, 0, adjustedWidth, Gravity.CENTER)
            } else {
                // The text block goes below the label and video frame, using their outer heights,
                // and the frame starts right at the label's bottom.
                val offset =
                    helper.getOuterHeight(promotedLabel) + helper.getOuterHeight(videoFrame)
                helper.layoutTop(videoText, offset, padding, rightWithPadding, Gravity.CENTER_VERTICAL)
                helper.layoutTop(videoFrame, promotedLabel!!.bottom, 0, adjustedWidth, Gravity.CENTER)
            }
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val creatives = feedItem?.vast?.Ad?.Creatives
        val creative = creatives?.firstOrNull()
        val largestMp4 = VastUtils.selectLargestMp4(creative?.Linear?.MediaFiles)
        // The expensive setup runs only when the size differs from the last measured size:
        // resolving the URL, setting the video, installing click handlers and coloring. A rebind
        // at the same size reuses the earlier results.
        if (width != this.measuredWidth || height != this.measuredHeight) {
            this.isVerticalVideo = this.isVerticalMedia(largestMp4, width, height)
            this.videoUrl = this.resolveVideoUrl(largestMp4)
            // VAST crops only vertical video; the plain video crops only horizontal video.
            videoView?.setCropToFit(if (isVast) isVerticalVideo else !isVerticalVideo)
            if (this.isVerticalVideo) {
                videoView?.setForeground(
                    UiUtils.getDrawableRes(
                        context, R.color.image_foreground_darkening_mild
                    )
                )
            }
            if (videoUrl != null) {
                videoView?.setVideoUrl(videoUrl)
            } else {
                CrashReporter.logException(IllegalStateException("Promoted video null while showing"))
                // Without a URL the card shows the poster image instead of a video.
                showFallbackImage()
            }
            setUpClickHandlers()
            applyReducedContrastColors()
        }
        // The label and footer are measured first because their heights are subtracted from the
        // space left for the video.
        measureView(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureView(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)
        var heightRemaining = height - vastFooterLayout!!.measuredHeight
        if (isVast) {
            // For VAST, the label stays only if the space left after footer and label, times 1.6,
            // exceeds the full height. It then shows the item's title. Example: height 1000,
            // footer 100, label 50 gives (900 - 50) * 1.6 = 1360 > 1000, so the label stays.
            if ((heightRemaining - promotedLabel!!.measuredHeight) * 1.6 > height) {
                if (feedItem?.title != null) {
                    promotedLabel?.setText(feedItem?.title)
                } else {
                    promotedLabel?.visibility = View.GONE
                }
            } else {
                promotedLabel?.visibility = View.GONE
            }
        }
        // Continuing the example, a visible label leaves 850 px, and VIDEO_HEIGHT_RATIO gives a
        // preferred height of 680.
        heightRemaining -= if (promotedLabel!!.visibility != View.GONE) {
            promotedLabel!!.measuredHeight
        } else {
            0
        }
        val preferredVideoHeight = (heightRemaining * VIDEO_HEIGHT_RATIO).toInt()
        val useSmallerText: Boolean
        val videoWidthPx: Int
        val videoHeightPx: Int
        // Cases are checked in order: vertical first, which takes the full size, then blend, then
        // VAST, then a square video for the plain card.
        when {
            isVerticalVideo -> {
                useSmallerText = false
                videoWidthPx = width
                videoHeightPx = height
            }

            isBlend -> {
                useSmallerText = false
                videoWidthPx = width
                videoHeightPx = heightRemaining
            }

            isVast -> {
                val aspectRatio = if (largestMp4 != null) {
                    // Example: a 1280x720 file gives 1.78, so a width of 720 gives a height of
                    // 405, capped by the space left. With no MP4 the ratio is 1, which gives a
                    // square video.
                    largestMp4.width.toFloat() / largestMp4.height
                } else {
                    1f
                }
                val heightCandidate = (width / aspectRatio).toInt()
                videoWidthPx = width
                videoHeightPx = minOf(heightCandidate, heightRemaining)
                useSmallerText = false
            }

            else -> {
                // Example: width 720 exceeds the preferred 680, so the text shrinks and the video
                // becomes 680x680. With width 600 the video is 600x600 with normal text.
                useSmallerText = width > preferredVideoHeight
                videoWidthPx = if (useSmallerText) preferredVideoHeight else width
                videoHeightPx = videoWidthPx
            }
        }
        // videoText must be measured before the check below reads its measured height.
        updateTextSizes(useSmallerText, widthMeasureSpec, heightRemaining)
        val videoWidthSpec = MeasureSpec.makeMeasureSpec(videoWidthPx, MeasureSpec.EXACTLY)
        val videoHeightSpec: Int
        // If text, video and label do not fit in the full height, the text is forced small and the
        // video gets the remaining height minus the text's measured height.
        if (!isVerticalVideo && height <= videoText.measuredHeight + videoHeightPx + promotedLabel!!.measuredHeight) {
            updateTextSizes(true, widthMeasureSpec, heightRemaining)
            videoHeightSpec = MeasureSpec.makeMeasureSpec(
                heightRemaining - videoText.measuredHeight,
                MeasureSpec.EXACTLY
            )
        } else {
            videoHeightSpec = MeasureSpec.makeMeasureSpec(videoHeightPx, MeasureSpec.EXACTLY)
        }
        measureView(videoFrame, videoWidthSpec, videoHeightSpec)
        setMeasuredDimension(width, height)
    }

    /**
     * Only the plain video has resizable text. Each call sets sizes and padding for the chosen
     * variant, then remeasures videoText with an unbounded height so its measured height matches.
     */
    private fun updateTextSizes(useSmallerText: Boolean, widthMeasureSpec: Int, remainingHeight: Int) {
        if (!isVast) {
            if (useSmallerText) {
                title?.setTextSizeWithUnit(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.video_title_text_small)
                )
                description?.setTextSizeWithUnit(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.video_description_title_small)
                )
                callToActionView.setTextSizeWithUnit(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.video_description_title_small)
                )
                val padding = resources.getDimensionPixelSize(R.dimen.video_horizontal_padding_small)
                val verticalPadding = resources.getDimensionPixelSize(R.dimen.video_vertical_padding_small)
                videoText?.setPadding(padding, verticalPadding, padding, verticalPadding)
            } else {
                title?.setTextSizeWithUnit(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.video_title_text_normal)
                )
                description?.setTextSizeWithUnit(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.video_description_title_normal)
                )
                callToActionView.setTextSizeWithUnit(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.video_description_title_normal)
                )
                val padding = resources.getDimensionPixelSize(R.dimen.video_horizontal_padding_normal)
                val verticalPadding = resources.getDimensionPixelSize(R.dimen.video_vertical_padding_normal)
                videoText?.setPadding(padding, verticalPadding, padding, verticalPadding)
            }
            measureView(
                videoText,
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.UNSPECIFIED)
            )
        }
    }

    private fun resolveVideoUrl(largestMp4: MediaFile?): String? {
        // Prefers the largest MP4's URI. Otherwise it falls back to the poster image's videoURL,
        // which may also be null.
        return if (largestMp4 != null && largestMp4.uri != null) {
            largestMp4.uri
        } else {
            feedItem?.getPosterImage()?.videoURL
        }
    }

    /**
     * Example: a 720x1280 file gives a ratio of 1.78 > 1, so it is vertical. A 1280x720 file gives
     * 0.5625, which against a 720x1000 view (1.39) differs by 0.83, above 0.2, so it is not
     * vertical.
     */
    private fun isVerticalMedia(largestMp4: MediaFile?, width: Int, height: Int): Boolean {
        return if (largestMp4 != null) {
            if (isBlend) {
                false
            } else {
                val aspectRatio = largestMp4.height.toFloat() / largestMp4.width
                if (aspectRatio > 1.0f) return true
                abs((height.toFloat() / width) - aspectRatio) < VERTICAL_VIDEO_THRESHOLD
            }
        } else {
            // Without an MP4, the item's own vertical flag decides, defaulting to false.
            videoInfo?.vertical ?: false
        }
    }

    private fun applyReducedContrastColors() {
        // Only horizontal blend cards get the reduced-contrast button, button background and label
        // colors.
        if (isBlend && !isVerticalVideo) {
            vastCallToActionButton?.setTextColor(
                UiUtils.resolveThemeColor(
                    context, R.attr.buttonReducedContrast
                )
            )
            vastCallToActionButton?.setBackgroundResource(R.drawable.button_grey_background_with_outline)
            vastLabel?.setTextColor(UiUtils.resolveThemeColor(context, R.attr.buttonReducedContrast))
            captionTextView?.setTextColor(UiUtils.resolveThemeColor(context, R.attr.textPrimary))
        }
    }

    /**
     * VAST with a URL: tapping the card opens the full-screen player, progress is reported through
     * the duration callback, and the play button resumes playback inline. Any other case,
     * including VAST without a URL, uses the plain click handlers.
     */
    private fun setUpClickHandlers() {
        if (isVast && videoUrl != null) {
            setOnClickListener { onPromotedClick(it) }
            videoView?.setDurationCallback { progress -> onVideoProgress(progress) }
            playButton.setOnClickListener { onPlayButtonClick(it) }
        } else {
            if (videoUrl != null) {
                // Only a playable video frame opens the video screen. Taps on the rest of the card
                // and on the text block log the click and open the source URL.
                videoFrame?.setOnClickListener { onVideoFrameClick(it) }
            }
            val callTracking = View.OnClickListener { onClickTracking(it) }
            setOnClickListener(callTracking)
            videoText?.setOnClickListener(callTracking)
        }
    }

    private fun onClickTracking(view: View) {
        AdManager.logAdClick(feedItem?.clickTrackingUrls, feedItem?.flintAd)
        // Returns before handling when the item has no flintAd, after the click has already been
        // logged.
        AdManager.handleAdClick(
            flipboardActivity, section, feedItem?.flintAd ?: return, feedItem?.sourceURL
        )
    }

    private fun onVideoFrameClick(view: View) {
        // Opens the video screen only when videoInfo exists, but the fullscreen expand is tracked
        // in either case.
        videoInfo?.let { VideoIntentFactory.startAdVideo(context, it, section) }
        AdHelper.trackFullscreenExpand(feedItem?.adMetricValues, feedItem?.flintAd, null, null, false)
    }

    /**
     * Hides the play button and resumes inline playback. onVideoProgress shows it again at 100
     * percent.
     */
    private fun onPlayButtonClick(view: View) {
        playButton?.visibility = View.GONE
        videoView?.play()
    }

    /**
     * Works only while connected; otherwise it shows a toast and playback is left running.
     */
    private fun onPromotedClick(view: View) {
        if (FlipboardManager.instance.networkManager.isConnected()) {
            videoView?.pause()
            val duration = videoView!!.duration
            // Less than 500 ms left counts as finished, so the full screen player starts over
            val atEndOfVideo = duration - videoView!!.currentPosition < 500
            lastSeekPosition = if (duration > 0 && !atEndOfVideo) {
                videoView!!.currentPosition
            } else {
                -1
            }
            // The seek position and fired-impression flags are handed over, and onAdActivityResult
            // takes back whatever the player returns.
            VideoIntentFactory.startVideoForResult(
                flipboardActivity, this, feedItem, videoUrl,
                videoInfo?.metric_values, isVerticalVideo, lastSeekPosition, videoFiredImpressions, section
            ) { onAdActivityResult(it) }
            AdHelper.trackFullscreenExpand(
                feedItem?.adMetricValues, feedItem?.flintAd, verificationSession,
                VastUtils.getTrackingEvents(feedItem?.vast), false
            )
        } else {
            UiUtils.showShortToastRes(context, R.string.network_not_available)
        }
    }

    /**
     * Missing extras leave state unchanged. A missing seek key reads as 0 from the Bundle, which
     * the Prepared handler treats as no seek.
     */
    private fun onAdActivityResult(data: Intent?) {
        data?.extras?.let {
            val videoFiredImp = it.getBooleanArray("video_fired_imp")
            if (videoFiredImp != null) {
                this.videoFiredImpressions = videoFiredImp
            }
            lastSeekPosition = it.getInt("vast_seek_to")
        }
    }

    /**
     * Reports the progress value together with the duration and the shared fired flags.
     */
    private fun onVideoProgress(progress: Int) {
        AdHelper.trackVideoQuartile(
            feedItem, progress, videoInfo?.metric_values, verificationSession,
            videoView!!.duration.toFloat(), context, VastUtils.getTrackingEvents(feedItem?.vast),
            videoFiredImpressions, false, false
        )
        if (progress == 100) {
            // View changes must happen on the main thread, so the play button is shown through
            // runOnMainThread.
            FlipboardManager.instance.runOnMainThread {
                playButton?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Replaces the video with the poster image's medium URL and hides the video and spinner. It
     * then applies the same footer and play-button rule as showVideoOrPlayButton.
     */
    private fun showFallbackImage() {
        ImageLoader
            .with(context)
            .load(feedItem?.posterImage?.mediumURL)
            .into(fallbackImage)
        fallbackImage?.visibility = View.VISIBLE
        videoView?.visibility = View.GONE
        progressBar?.visibility = View.GONE
        if (isVast) {
            vastFooterLayout?.visibility = View.VISIBLE
            playButton?.visibility = View.GONE
        } else {
            vastFooterLayout?.visibility = View.GONE
            playButton?.visibility = View.VISIBLE
        }
    }

    /**
     * VAST cards show their footer and never the play button; plain cards show the play button and
     * hide the footer. Either way the spinner is hidden.
     */
    private fun showVideoOrPlayButton() {
        if (isVast) {
            vastFooterLayout?.visibility = View.VISIBLE
            playButton?.visibility = View.GONE
        } else {
            vastFooterLayout?.visibility = View.GONE
            playButton?.visibility = View.VISIBLE
        }
        progressBar?.visibility = View.GONE
    }

    private fun applyTextStyle() {
        val textColor: Int
        val backgroundColor: Int
        // Horizontal blend cards use theme colors and the default bold font. All other cards use
        // the item's parsed text and background colors, falling back to the theme text color and
        // black, with a bold serif title.
        if (isBlend && !isVerticalVideo) {
            textColor = UiUtils.resolveThemeColor(context, R.attr.textPrimary)
            backgroundColor = UiUtils.resolveThemeColor(context, R.attr.backgroundDefault)
            title?.setTypeface(FlipboardManager.instance.fontBoldDefault)
        } else {
            textColor = if (feedItem?.textColor != null) {
                ColorUtils.parseColor(feedItem!!.textColor)
            } else {
                UiUtils.resolveThemeColor(context, R.attr.textPrimary)
            }
            backgroundColor = if (feedItem?.backgroundColor != null) {
                ColorUtils.parseColor(feedItem!!.backgroundColor)
            } else {
                Color.BLACK
            }
            title?.setTypeface(FlipboardManager.instance.fontBoldSerif)
        }

        title?.setTextColor(textColor)
        description?.setTextColor(textColor)
        callToActionView.setTextColor(textColor)
        promotedLabel?.setTextColor(textColor)
        videoFrame?.setBackgroundColor(backgroundColor)
        videoView?.setBackgroundColor(backgroundColor)
        setBackgroundColor(backgroundColor)
    }

    /**
     * Forwards every call to the impression tracker and returns the value passed in.
     */
    override fun setActive(active: Boolean): Boolean {
        videoAdHelper.setActive(active)
        if (isActive != active) {
            isActive = active
        }
        return active
    }

    /**
     * Ends the tracking period begun in onResume: it logs loop, watch-time and view metrics, then
     * releases the ad-log subscription.
     */
    override fun onTimeSpent(timeSpentMillis: Long) {
        val loops = videoInfo?.metric_values?.loops
        if (loops != null && videoView?.visibility == View.VISIBLE) {
            val loopCount = videoInfo?.metric_values?.loops
            // Adds one to the loop counter so the first play counts as a view. The counter is then
            // reset for the next period.
            val viewCount: Long = (videoView!!.loopCount + 1).toLong()
            AdManager.logAdLoadMetric(loopCount, viewCount, feedItem?.flintAd, false, null, false)
            videoView?.resetLoopCount()
        }
        if (isVast) {
            videoInfo?.metric_values?.playback_duration?.let { playbackDuration ->
                val watchedTime = videoView!!.totalWatchedTime
                // Watch time is logged only when it exceeds 1.
                if (watchedTime > 1) {
                    AdManager.logAdLoadMetric(playbackDuration, watchedTime, feedItem?.flintAd, false, null, false)
                }
            }
        }
        feedItem?.adMetricValues?.viewed?.let { viewedUrls ->
            val impressions = impressionCounter.get()
            AdManager.logAdMetricWithValue(
                viewedUrls, timeSpentMillis, null, if (impressions != 0) impressions else null, false
            )
        }
        adSubscription?.dispose()
        adSubscription = null
        // The plain video gets a fresh verification session for each period; a VAST session lives
        // until detach.
        if (!isVast) {
            verificationSession?.finishTracking()
            createVerificationSession()
        }
    }

    fun createVerificationSession() {
        // Creates a session only when the ad has vendor verification scripts; otherwise any
        // earlier session is kept. VAST sessions are attached to the video view, and others to
        // this card.
        feedItem?.flintAd?.vendor_verification_scripts?.let { vendorVerificationScripts ->
            verificationSession = VideoAdSession.create(
                if (isVast) videoView else this,
                context,
                vendorVerificationScripts
            )
        }
    }

    /**
     * Restyles immediately. Layout and coloring that also depend on blend follow on the next
     * measure and layout.
     */
    fun setBlend(blend: Boolean) {
        isBlend = blend
        applyTextStyle()
    }

    companion object {
        /**
         * Maximum difference between the view and video height-to-width ratios at which a video
         * still counts as vertical.
         */
        private const val VERTICAL_VIDEO_THRESHOLD = 0.2f
        /**
         * Fraction of the remaining height that the square video of the plain card prefers.
         */
        private const val VIDEO_HEIGHT_RATIO = 0.8
    }
}
