/*
 * Shows one feed ad as a hand-laid-out card and can shrink it into a floater docked at the top of
 * the screen. bindItem must run first: it sets the two feed items, resets every optional view to
 * GONE and then shows only the views that the ad's kind (unified DFP, custom-template DFP or other
 * native ad) supplies. wrapInNativeAdView and createFloater both read that state, so call them
 * after binding, and wrap before creating the floater. onMeasure and onLayout place each child by
 * hand and store collapseDistance and the transform targets that applyCollapse later applies for a
 * given collapse percent. Video state (videoPlaying, shouldResumeVideo) is shared by the lifecycle
 * callbacks, onTimeSpent and onResume, which pause and restart the ad's video as impression
 * sessions end and begin.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.Floater
import flipboard.gui.FloaterPositionListener
import flipboard.gui.MarginViewGroup
import flipboard.gui.section.FeedItemAttribution
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.ConfigManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import flipboard.gui.Activatable
import nativeads.mediaContentOf
import ads.reporting.AdHelper
import app.ads2.ImpressionTracker
import app.ads2.getFlipboardActivity
import app.feed.text.getDrawableNonNull
import app.feed.text.resolveThemeColor
import app.feed.text.setTextOrHide
import app.math.RxUtils

/**
 * An ad UI type for which each element on the screen is drawn in native code.
 *
 * The view can collapse into a floater docked at the top (see [createFloater]).
 */
class ConstructedNativeAdView(context: Context, layoutResId: Int, private val sponsoredSlugOnTop: Boolean, private val maxHeight: Int?)
    : MarginViewGroup(context), Activatable, ImpressionTracker.ImpressionListener {

    /**
     * The item the ad refers to, used for the displayed content.
     */
    private lateinit var contentItem: FeedItem

    /**
     * The ad item bound to this view.
     */
    private lateinit var adItem: FeedItem

    /**
     * Minimum aspect ratio for the media's view.
     */
    private var minAspectRatio: Float = 0f

    /**
     * Delta in pixels that the ad view is mostly collapsed when docked to the top floater.
     */
    private var collapseDistance = 0

    /** True when the video was playing when the ad was paused */
    var shouldResumeVideo: Boolean = true

    /**
     * Set only by the video lifecycle callbacks; the play button uses it to choose between play
     * and pause, and onTimeSpent uses it to decide whether to resume later.
     */
    private var videoPlaying = false

    /** Percent [0..1] that the scroll to the item has collapsed it down to the top floater. */
    private var collapsePercent = 0f

    /** True when this view pauses and resumes the video itself. */
    private var videoAdPresent: Boolean = true

    /** True when the media content has video. */
    private var hasVideoContent = false

    /**
     * Aspect ratio of the image or video content.
     */
    private var imageAspectRatio: Float = 1.91F

    /** Pixels to move the image view when changing between min/max_collapsePercent. */
    private var imageTranslationRange = 0f

    /** Pixels to move the CTA button when changing between min/max_collapsePercent. */
    private var ctaTranslationY = 0f

    /**
     * Pixels that move the overflow button down to the bottom edge of this view once the collapse
     * passes 0.5; set in onLayout from the button's bottom.
     */
    private var overflowTranslationY = 0f

    /** Scale value for the call to action button when changing between min/max_collapsePercent. */
    private var ctaScale = 1f

    /** Scale value for the overflow value when changing between min/max_collapsePercent. */
    private var overflowScale = 1f

    /** The `x` value for the promoted text view when changing between min/max_collapsePercent. */
    private var promotedTranslationX = 0f

    /** Pixels to move the video controls by. */
    private var controlsTranslationY = 0f

    /**
     * Pixels that move the promoted slug vertically so it is centred in the docked row at
     * collapseDistance; set in onLayout.
     */
    private var promotedTranslationY = 0f

    /** The scale value for the promoted text view when changing between min/max_collapsePercent. */
    private var promotedScale = 1f

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block must
     * stay above the findViewById properties: if the layout were not inflated first, those lookups
     * would return null into non-null types and construction would fail.
     */
    init {
        View.inflate(context, layoutResId, this)
        setBackgroundColor(resolveThemeColor(context, R.attr.backgroundDefault))
    }

    /** Title TextView */
    private val titleView: TextView = findViewById(R.id.constructed_native_ad_title)

    /** Promoted (sponsored) slug text */
    private val promotedTextView: TextView = findViewById(R.id.constructed_native_ad_promoted_text)

    /** Text view for the call to action */
    private val ctaView: TextView = findViewById(R.id.constructed_native_ad_call_to_action)

    /** A view button to present the overflow view. */
    private val overflowButton: View = findViewById(R.id.constructed_native_ad_overflow_button)

    /** The primary view which displays an image */
    private val imageView: FLMediaView = findViewById(R.id.constructed_native_ad_image)

    /** Description or excerptView view TextView */
    private val excerptView: TextView = findViewById(R.id.constructed_native_ad_excerpt)

    /**
     * The advertiser name.
     */
    private val advertiserView: TextView = findViewById(R.id.constructed_native_ad_advertiser)

    /**
     * A container for the DFP media view.
     */
    private val dfpWrapper: View = findViewById(R.id.constructed_native_ad_dfp_wrapper)

    /** Adds media content & functionality into a native ad component. */
    private val dfpMediaView: MediaView = findViewById(R.id.constructed_native_ad_dfp_mediaview)

    /** The choices (more info) button container. */
    private val choicesContainer: ViewGroup = findViewById(R.id.constructed_native_ad_choices_container)

    /** The container in which the publisher logo is lying */
    private val publisherLogoContainer: View = findViewById(R.id.constructed_native_ad_publisher_logo_container)

    /** The publisher logo image view */
    private val publisherLogo: ImageView = findViewById(R.id.constructed_native_ad_publisher_logo)

    /** A play button drawn on top of the video media view for DFP */
    private val playButton: ImageView = findViewById(R.id.dfp_mediaview_play_button)

    /** A mute button drawn on top of the video media view for DFP */
    private val muteButton: ImageView = findViewById(R.id.dfp_mediaview_mute_button)

    /**
     * Starts hidden and fully transparent; applyCollapse fades it in only during the last tenth of
     * the collapse. A tap reports the ad's position to the floater listener, so the tap needs
     * bindItem to have set adItem first.
     */
    private val dismissButton: View = findViewById<View>(R.id.persistent_video_ad_dismiss).apply {
        visibility = View.INVISIBLE
        alpha = 0f
        setOnClickListener {
            adItem.getFlintAd()?.position?.let { floaterDismissListener?.onFloaterPositionChanged(it) }
        }
    }

    /**
     * Set through the floater returned by createFloater; it receives the ad position when the
     * dismiss button is tapped and when the video ends.
     */
    private var floaterDismissListener: FloaterPositionListener? = null

    /**
     * A whitespace tap target that acts as the headline for the DFP ad. Clicking
     * it launches the ad clickthrough.
     */
    private val backgroundView: View = findViewById(R.id.constructed_native_ad_background)

    /**
     * The AdChoices icon, added into the choicesContainer on demand.
     */
    private val adChoicesIcon: ImageView = ImageView(context).apply {
        // A single icon instance that is reused across binds; bindItem empties choicesContainer
        // before it adds the icon again, because adding a view that already has a parent throws.
        layoutParams = ViewGroup.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.ad_choices_icon_width),
                resources.getDimensionPixelSize(R.dimen.ad_choices_icon_height)
        )
        setOnClickListener {
            // Handles the tap with the content item's own ad and its AdChoices URL, not with the
            // bound ad item.
            contentItem.getFlintAd()?.let { AdManager.handleAdClick(this.getFlipboardActivity(), null, it, contentItem.adChoicesClickUrl) }
        }
    }

    /** The image, video, and other action item padding. */
    private val spacingPx = resources.getDimensionPixelSize(R.dimen.spacing_16)

    /** An impression tracking helper object that also consolidates the activate/inactive functionalities. */
    private val sessionHelper = ImpressionTracker(this)

    /**
     * Called from setActive with the same active flag.
     */
    var onPageOffsetChanged: (Boolean) -> Unit = {}

    /**
     * onSessionBegun is called at the end of onResume, and onSessionEnded at the end of
     * onTimeSpent.
     */
    var onSessionBegun: () -> Unit = {}
    var onSessionEnded: () -> Unit = {}

    /** True if the overflow button for reporting the ad is shown. */
    private val sponsoredLayoutEnabled = AdHelper.isAdReportButtonEnabled()

    /**
     * Reads the ratio stored by bindItem. A stored 0 means neither the media nor the feed image
     * gave a ratio, so 1.77 is used for video and 1.91 otherwise. The result is then raised to
     * minAspectRatio, which works as a floor that keeps the media from being taller than
     * width/min: with min 1, a stored 0.8 becomes 1, while 1.91 stays 1.91.
     */
    private fun getImageOrVideoAspectRatio(): Float {
        var assetAspectRatio = imageAspectRatio
        if (assetAspectRatio == 0f) {
            assetAspectRatio = if (hasVideoContent) 1.77F else 1.91F
        }
        return Math.max(minAspectRatio, assetAspectRatio)
    }

    /** Returns the dfpWrapper or imageView, depending on which one is visible. */
    private fun getImageOrVideoView(): View = if (dfpWrapper.visibility == View.VISIBLE) dfpWrapper else imageView

    private fun setOnFloaterDismissListener(listener: FloaterPositionListener?) {
        floaterDismissListener = listener
    }

    /**
     * Applies the docking transforms for a percent from 0 (full card) to 1 (docked), using the
     * targets that onLayout computed. Text fades out over the first tenth and the dismiss button
     * fades in over the last tenth. Between 0.1 and 0.9 contentFadeOp is 0, so the slug, CTA and
     * overflow are invisible at 0.5, where they jump to their docked positions; the jump is never
     * seen.
     */
    private fun applyCollapse(collapsePercent: Float) {
        // Float equality makes repeat calls cheap; because the field starts at 0, a first call
        // with 0 changes nothing.
        if (this.collapsePercent == collapsePercent) return
        this.collapsePercent = collapsePercent
        val scale = RxUtils.interpolate(collapsePercent, 1f, 0.5f)
        // Clamped at 0.1, so this value changes only over the first tenth and stays at its end
        // value for higher percents.
        val fadeOutOp = 1f - RxUtils.normalize(collapsePercent.coerceAtMost(0.1f), 0f, 0.1f)
        // Clamped from below at 0.9, so this value changes only over the last tenth.
        val fadeInOp = RxUtils.normalize(collapsePercent.coerceAtLeast(0.9f), 0.9f, 1f)
        // Both ranges are inclusive (0.1 falls in the first, 0.9 in the second); any value above 1
        // falls to the else branch and gives 0.
        val contentFadeOp = when (collapsePercent) {
            in 0f..0.1f -> fadeOutOp
            in 0.9f..1f -> fadeInOp
            else -> 0f
        }
        // The pivot is set to the top-left in onMeasure, so the media shrinks toward that corner
        // while it slides down. imageTranslationRange is collapseDistance minus the wrapper's top,
        // so at 1 the top lands exactly on collapseDistance: with top 100 and distance 600 it
        // moves 500 px. Only dfpWrapper is transformed, not imageView.
        dfpWrapper.apply {
            scaleX = scale
            scaleY = scale
            translationY = imageTranslationRange * collapsePercent
        }
        // fadeView leaves GONE views alone, so fields that bindItem hid stay hidden while
        // collapsing.
        fadeView(titleView, fadeOutOp)
        fadeView(excerptView, fadeOutOp)
        fadeView(publisherLogoContainer, fadeOutOp)
        fadeView(advertiserView, fadeOutOp)
        // The slug's translation and scale switch at 0.5 instead of moving gradually; its alpha
        // follows contentFadeOp so the switch happens while it is transparent.
        promotedTextView.apply {
            translationX = if (collapsePercent <= 0.5f) 0f else promotedTranslationX
            translationY = if (collapsePercent <= 0.5f) 0f else promotedTranslationY
            scaleX = if (collapsePercent <= 0.5f) 1f else promotedScale
            scaleY = if (collapsePercent <= 0.5f) 1f else promotedScale
            alpha = contentFadeOp
        }
        // The scale is applied at every percent, not only past 0.5; ctaScale stays 1 unless the
        // CTA would not fit beside the half-size media.
        if (ctaView.visibility != View.GONE) {
            ctaView.apply {
                translationY = if (collapsePercent <= 0.5f) 0f else ctaTranslationY
                scaleX = ctaScale
                scaleY = ctaScale
                alpha = contentFadeOp
            }
        }
        overflowButton.apply {
            translationY = if (collapsePercent <= 0.5f) 0f else overflowTranslationY
            scaleX = overflowScale
            scaleY = overflowScale
            alpha = contentFadeOp
        }
        // The controls move linearly so they track the bottom edge of the shrinking media;
        // controlsTranslationY already includes the height lost to the 0.5 scale.
        if (playButton.visibility != View.GONE) playButton.translationY = controlsTranslationY * collapsePercent
        if (muteButton.visibility != View.GONE) muteButton.translationY = collapsePercent * controlsTranslationY
        fadeView(dismissButton, fadeInOp)
    }

    /**
     * A view faded to exactly 0 becomes INVISIBLE, so it keeps its layout space but stops drawing
     * and taking taps; any value above 0 makes it VISIBLE again.
     */
    private fun fadeView(view: View, value: Float) {
        if (view.visibility != View.GONE) {
            view.alpha = value
            view.visibility = if (value == 0f) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Shows the mute and play buttons only when the SDK allows custom controls. The lifecycle
     * callbacks are always installed, replacing any earlier ones, so videoPlaying stays correct
     * either way.
     */
    private fun bindVideoController(videoController: VideoController) {
        if (videoController.isCustomControlsEnabled) {
            muteButton.visibility = View.VISIBLE
            muteButton.setOnClickListener { view ->
                val blackDrawable = context.getDrawableNonNull(if (videoController.isMuted) {
                    R.drawable.ic_sound_on
                } else R.drawable.ic_sound_off)
                // The icon is picked from the state before toggling: a muted video gets the
                // sound-on icon and is then unmuted.
                muteButton.setImageDrawable(blackDrawable)
                videoController.mute(!videoController.isMuted)
            }
            playButton.visibility = View.VISIBLE
            // Toggles from videoPlaying instead of asking the controller, so it depends on the
            // callbacks below keeping that flag current.
            playButton.setOnClickListener { if (videoPlaying) videoController.pause() else videoController.play() }
        }
        videoController.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
            override fun onVideoEnd() {
                videoPlaying = false
                playButton.setImageDrawable(context.getDrawableNonNull(R.drawable.ic_play))
                // Reports the ad position to the floater listener, as a dismiss tap does, once the
                // video finishes.
                adItem.getFlintAd()?.position?.let { floaterDismissListener?.onFloaterPositionChanged(it) }
                super.onVideoEnd()

            }

            override fun onVideoPause() {
                videoPlaying = false
                playButton.setImageDrawable(context.getDrawableNonNull(R.drawable.ic_play))
                super.onVideoPause()
            }

            override fun onVideoPlay() {
                videoPlaying = true
                playButton.setImageDrawable(context.getDrawableNonNull(R.drawable.ic_pause))
                super.onVideoPlay()
            }

            // Only marks the video as playing; the pause icon is set by onVideoPlay.
            override fun onVideoStart() {
                videoPlaying = true
                super.onVideoStart()
            }
        }
    }

    /** Reports the click to the ad tracking, then forwards it to the custom format ad. */
    private fun NativeCustomFormatAd.performTrackedClick(clickLabel: String) {
        // Tracks the click through AdManager with the content's source URL, logs the
        // click-tracking URLs, and only then passes the asset label to the SDK's performClick.
        adItem.getFlintAd()?.let { AdManager.handleAdClick(this@ConstructedNativeAdView.getFlipboardActivity(), null, it, contentItem.sourceURL) }
        AdManager.logAdClick(contentItem.clickTrackingUrls, contentItem.getFlintAd())
        performClick(clickLabel)
    }

    /**
     * floaterView is fixed when the floater is built: the NativeAdView wrapper if
     * wrapInNativeAdView has already run, otherwise this view. Collapse calls go straight to
     * applyCollapse.
     */
    fun createFloater(): Floater<ViewGroup> {
        val that = this
        return object : Floater<ViewGroup> {
            private val floaterView: ViewGroup = nativeAdView ?: that

            override fun getView(): ViewGroup = floaterView

            override fun setCollapsePercent(collapsePercent: Float) {
                applyCollapse(collapsePercent)
            }

            /**
             * Returns the value from the latest onMeasure, so it is 0 until the view has been
             * measured.
             */
            override fun getCollapseDistance(): Int = collapseDistance

            override fun setOnFloaterDismissListener(listener: FloaterPositionListener?) {
                that.setOnFloaterDismissListener(listener)
            }
        }
    }

    companion object {

        /** Creates a view with full-width, wrap-content layout params. */
        fun create(context: Context, layoutResId: Int = R.layout.constructed_native_ad_item,
                   sponsoredSlugOnTop: Boolean = false,
                   shouldHandleVideoPlayAndPause: Boolean = false,
                   maxHeight: Int? = null): ConstructedNativeAdView {
            // create sets videoAdPresent from its parameter, which defaults to false, so views
            // built here do not pause or resume video unless asked, even though the field itself
            // starts as true.
            val instance = ConstructedNativeAdView(context, layoutResId, sponsoredSlugOnTop, maxHeight)
            instance.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            instance.videoAdPresent = shouldHandleVideoPlayAndPause
            return instance
        }

        /** The factory the feed's ad items build their views with. */
        @JvmField
        val FACTORY = Factory()
    }

    /** Builds the views of the feed's ad items. */
    class Factory {
        /**
         * With [useBindableModel] the view is bound to its feed item through [bindItem] and pauses
         * and resumes that item's video itself, as the item's host does not.
         */
        fun create(context: Context, useBindableModel: Boolean): ConstructedNativeAdView =
            ConstructedNativeAdView.create(context, shouldHandleVideoPlayAndPause = useBindableModel)
    }

    /**
     * Forwards activation to the ImpressionTracker, which calls onResume and onTimeSpent back
     * through this listener, then tells onPageOffsetChanged; it always returns the flag it was
     * given.
     */
    override fun setActive(active: Boolean): Boolean {
        sessionHelper.setActive(active)
        onPageOffsetChanged(active)
        return active
    }

    /**
     * Ends a session: pauses the ad's video when this view handles video, marks it for resumption
     * only if it was playing, logs the viewed metric with the time spent and then calls
     * onSessionEnded.
     */
    override fun onTimeSpent(timeSpentMillis: Long) {
        if (videoAdPresent) {
            adItem.getDfpMediaContent()?.videoController?.pause()
            // Remember to resume the video when the next session begins
            if (videoPlaying) shouldResumeVideo = true
        }
        // Nothing is logged when the content item has no metric values or no viewed entry.
        contentItem.getAdMetricValues()?.getViewed()?.let { AdManager.logAdMetricWithValue(it, timeSpentMillis, null, null, false) }
        onSessionEnded()
    }

    /**
     * Binds a new ad and resets everything a recycled view may carry from its previous ad. If the
     * item refers to nothing, only adItem changes and the views keep their old content.
     */
    fun bindItem(item: FeedItem, section: Section?) {
        adItem = item
        adItem.refersTo?.let { content ->
            contentItem = content
            // The DFP path is chosen when the ad item carries a unified native ad or the content
            // is a custom-template ad; anything else takes the generic native branch below.
            val isDfpItem = adItem.getDfpUnifiedNativeAd() != null || contentItem.isDfpCustomTemplateAd()

            // DFP ads show the author name, native ads their sponsor, and any other item falls
            // back to the attribution text built in the tertiary text colour.
            val sponsorString = when {
                isDfpItem -> contentItem.authorDisplayName
                item.isNativeAd() -> contentItem.sponsor
                else -> FeedItemAttribution.getAttributionText(context, null,
                        contentItem, resolveThemeColor(context, R.attr.textTertiary), true, false, true)
            }

            // Reset on every bind so ratios and the video flag from a previous ad cannot leak into
            // onMeasure.
            minAspectRatio = 0f
            hasVideoContent = false
            imageAspectRatio = 1.91F
            // If we are showing a custom template with a max height, limit the height of the media view
            if (contentItem.isDfpCustomTemplateAd() && maxHeight != null) {
                // The comparison with false skips the square floor when the flint ad is null,
                // because a null result never equals false.
                if (adItem.getFlintAd()?.isDfpVideoAd() == false) {
                    // Square media for non-video custom template ads
                    minAspectRatio = 1f
                }
            }
            titleView.setTextOrHide(contentItem.strippedTitle)
            excerptView.setTextOrHide(contentItem.strippedExcerptText ?: contentItem.subtitle)
            ctaView.setTextOrHide(contentItem.callToActionText)
            promotedTextView.text = context.getString(
                if (contentItem.isDfpCustomTemplateAd()) {
                    R.string.sponsored_title
                } else {
                    R.string.advertisement_slug
                }
            )

            // Every optional view is hidden here; the branches below show only the ones this ad
            // supplies, and wrapInNativeAdView later reads those visibilities.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            imageView.reset()
            imageView.visibility = View.GONE
            dfpWrapper.visibility = View.GONE
            publisherLogoContainer.visibility = View.GONE
            advertiserView.visibility = View.GONE
            choicesContainer.removeAllViews()
            choicesContainer.visibility = View.GONE
            muteButton.visibility = View.GONE
            playButton.visibility = View.GONE
            backgroundView.visibility = View.GONE
            // The overflow (report) button is shown only when the report feature is on; onLayout
            // makes room for it under the same flag.
            overflowButton.visibility = if (sponsoredLayoutEnabled) View.VISIBLE else View.GONE
            val mediaImage = contentItem.getAvailableImage()
            // The report dialog receives the section, the bound item and this view.
            overflowButton.setOnClickListener { AdHelper.showReportDialog(context, section, item, this) }

            when {
                isDfpItem -> {
                    advertiserView.setTextOrHide(sponsorString)

                    // Video media shows the wrapper and takes the media's ratio; a media ratio of
                    // 0 falls back to the feed image's ratio, or to 0 when there is no image,
                    // which getImageOrVideoAspectRatio turns into 1.77. For example, media ratio 0
                    // with an image of 1.5 gives 1.5.
                    adItem.getDfpUnifiedNativeAd()?.let { unifiedAd ->
                        unifiedAd.mediaContent?.takeIf { it.hasVideoContent() }?.let {
                            hasVideoContent = true
                            bindVideoController(it.videoController)
                            dfpWrapper.visibility = View.VISIBLE
                            imageAspectRatio = if (it.aspectRatio == 0f) mediaImage?.aspectRatio() ?: 0f else it.aspectRatio
                        } ?: run {
                            // Without video the wrapper is still shown, and the ratio comes from
                            // the feed image when there is one; otherwise the 1.91 set earlier
                            // stays.
                            dfpWrapper.visibility = View.VISIBLE

                            mediaImage?.let {
                                imageAspectRatio = it.aspectRatio()
                            }
                        }
                        // The ad's icon is shown as the publisher logo.
                        unifiedAd.icon?.uri?.run {
                            // Uses the ad's icon URI as the publisher logo.
                            publisherLogoContainer.visibility = View.VISIBLE
                            ImageLoader.with(context)
                                    .loadUrl(toString())
                                    .into(publisherLogo)
                        }
                    }
                    // Custom-template ads feed video into dfpMediaView; without video they load
                    // the feed image into imageView and track image taps themselves, because no
                    // NativeAdView handles these clicks.
                    adItem.getDfpNativeCustomTemplateAd()?.let { ad ->
                        mediaContentOf(ad)?.takeIf { it.hasVideoContent() }?.let {
                            hasVideoContent = true
                            bindVideoController(it.videoController)
                            dfpWrapper.visibility = View.VISIBLE
                            dfpMediaView.setMediaContent(it)
                            imageAspectRatio = if (it.aspectRatio == 0f) mediaImage?.aspectRatio() ?: 0f else it.aspectRatio
                        } ?: run {
                            mediaImage?.let {
                                imageView.visibility = View.VISIBLE
                                ImageLoader.with(context)
                                        .asBitmap()
                                        .placeholder(R.drawable.light_gray_box)
                                        .loadImage(it)
                                        .into(imageView)
                                imageAspectRatio = it.aspectRatio()
                                imageView.setOnClickListener { ad.performTrackedClick("image") }
                            }
                        }
                        // The author image becomes a tappable logo that is tracked as a "logo"
                        // click.
                        contentItem.authorImage?.let { image ->
                            ImageLoader.with(context)
                                    .loadImage(image)
                                    .into(publisherLogo)
                            publisherLogoContainer.visibility = View.VISIBLE
                            publisherLogo.setOnClickListener { ad.performTrackedClick("logo") }
                        }
                        // Each text asset reports its own label through performTrackedClick.
                        titleView.setOnClickListener { ad.performTrackedClick("headline") }
                        ctaView.setOnClickListener { ad.performTrackedClick("call_to_action") }
                        excerptView.setOnClickListener { ad.performTrackedClick("body") }
                        advertiserView.setOnClickListener { ad.performTrackedClick("advertiser") }
                        // Whitespace taps count as headline clicks
                        backgroundView.setOnClickListener { ad.performTrackedClick("headline") }
                    }
                    // The same config flag decides, in wrapInNativeAdView, whether this background
                    // or the title is registered as the headline.
                    backgroundView.visibility = if (ConfigManager.getConfig().getDisableWhitespaceTapsInDFPNativeAds()) View.GONE else View.VISIBLE
                }
                else -> {
                    // Generic native ads show the feed image, an optional AdChoices icon and an
                    // optional logo; no click handlers are set here.
                    advertiserView.setTextOrHide(sponsorString)
                    mediaImage?.let {
                        imageView.visibility = View.VISIBLE
                        ImageLoader.with(context)
                                .asBitmap()
                                .placeholder(R.drawable.light_gray_box)
                                .loadImage(it)
                                .into(imageView)
                        imageAspectRatio = it.aspectRatio()
                    }
                    // Display choices container if we have a choice image
                    contentItem.getAdChoicesImage()?.let { imageUrl ->
                        choicesContainer.visibility = View.VISIBLE
                        // Adding the same icon again is possible only because
                        // choicesContainer.removeAllViews ran earlier in bindItem.
                        choicesContainer.addView(adChoicesIcon)
                        ImageLoader.with(context)
                                .asBitmap()
                                .loadUrl(imageUrl)
                                .into(adChoicesIcon)
                    }
                    // The logo comes from the content item's logo URL, not from an icon asset.
                    contentItem.getLogoUrl()?.let {
                        ImageLoader.with(context)
                                .loadUrl(it)
                                .into(publisherLogo)
                        publisherLogoContainer.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Set once wrapInNativeAdView has run; createFloater then docks the wrapper instead of this
     * view.
     */
    private var nativeAdView: NativeAdView? = null

    /**
     * Wrap ourselves in a DFP NativeAdView.
     */
    fun wrapInNativeAdView(): NativeAdView {
        // Drops this view's own background because the wrapper now paints the theme background
        // around it, with 16dp padding.
        setBackgroundResource(0)
        return NativeAdView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val padding = context.resources.getDimensionPixelSize(R.dimen.spacing_16)
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(resolveThemeColor(context, R.attr.backgroundDefault))
            addView(this@ConstructedNativeAdView)
            // Picks the headline to match backgroundView's visibility, which bindItem set from the
            // same flag.
            if (!ConfigManager.getConfig().getDisableWhitespaceTapsInDFPNativeAds()) {
                headlineView = backgroundView
            } else {
                headlineView = titleView
            }
            callToActionView = ctaView
            bodyView = excerptView
            // The media and icon views are registered only if bindItem made them visible, so this
            // must run after bindItem.
            if (dfpWrapper.visibility == View.VISIBLE) {
                mediaView = dfpMediaView
            }

            advertiserView = this@ConstructedNativeAdView.advertiserView
            if (publisherLogoContainer.visibility == View.VISIBLE) {
                iconView = publisherLogo
            }

            // Stored so a later createFloater docks the wrapper.
            nativeAdView = this
        }
    }

    /**
     * Stacks the background, optional top slug, media (with play and mute at its bottom), title
     * and excerpt from the top, and anchors the logo/advertiser/CTA/overflow row to the bottom. It
     * then computes the docked transforms from the final child positions, so applyCollapse is only
     * meaningful after a layout pass.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentLeft = paddingLeft
        val contentTop = paddingTop
        val layoutWidth = right - left
        val contentRight = layoutWidth - paddingRight
        val layoutHeight = bottom - top
        val contentBottom = layoutHeight - paddingBottom
        // True for right-to-left layouts; the bottom row then starts from the right content edge.
        val layoutRight = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val layoutLeft = if (layoutRight) contentRight else contentLeft
        val helper = MarginViewGroup

        // The tap-target background starts at the top; onMeasure gave it the full height.
        helper.layoutTop(backgroundView, contentTop, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        // Only the top margin is used, to offset the choices icon when the slug is not on top.
        val params = getImageOrVideoView().layoutParams as ViewGroup.MarginLayoutParams

        var y = contentTop
        if (sponsoredSlugOnTop) {
            y += helper.layoutTop(promotedTextView, contentTop, contentLeft, contentRight, Gravity.START)
            // With the slug on top, the choices icon shares its row, bounded on the left by the
            // slug's width.
            helper.layoutTop(choicesContainer, contentTop, contentLeft + promotedTextView.measuredWidth, contentRight, Gravity.END)
        } else {
            // Otherwise the choices icon sits at the top-end corner, offset by the media view's
            // top margin.
            helper.layoutTop(choicesContainer, contentTop + params.topMargin, contentLeft, contentRight, Gravity.END)
        }

        y += helper.layoutTop(getImageOrVideoView(), y, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        // Play sits at the media's bottom-start corner and mute starts at the play button's right
        // edge.
        helper.layoutBottom(playButton, getImageOrVideoView().bottom, getImageOrVideoView().left, getImageOrVideoView().right, Gravity.START)
        helper.layoutBottom(muteButton, getImageOrVideoView().bottom, playButton.right, getImageOrVideoView().right, Gravity.START)

        y += helper.layoutTop(titleView, y, contentLeft, contentRight, Gravity.START)
        helper.layoutTop(excerptView, y, contentLeft, contentRight, Gravity.START)

        // The row's top is the bottom edge minus its tallest item: with logo 40, advertiser 20,
        // CTA 36 and overflow 24, rowTop is contentBottom minus 40.
        if (sponsoredSlugOnTop) {
            val rowTop = contentBottom - maxOf(helper.getOuterHeight(publisherLogoContainer), helper.getOuterHeight(advertiserView),
                    helper.getOuterHeight(ctaView), helper.getOuterHeight(overflowButton))
            var x = layoutLeft

            x += helper.layoutLeft(publisherLogoContainer, x, rowTop,
                    contentBottom, Gravity.CENTER_VERTICAL, layoutRight)

            helper.layoutLeft(advertiserView, x, rowTop, contentBottom, Gravity.CENTER_VERTICAL, layoutRight)

            // Restarts from the end edge so the overflow button and the CTA are placed from the
            // end inward.
            x = if (layoutRight) contentLeft else contentRight

            helper.layoutEnd(overflowButton, x, rowTop, contentBottom, Gravity.CENTER_VERTICAL, layoutRight)
            // Shifts by the overflow width only when that button can be shown: with width 48 in
            // LTR, the CTA ends at contentRight minus 48.
            if (sponsoredLayoutEnabled) x += if (layoutRight) overflowButton.width else -overflowButton.width

            helper.layoutEnd(ctaView, x, rowTop, contentBottom, Gravity.CENTER_VERTICAL, layoutRight)
        } else {
            // Here the advertiser name and the promoted slug are stacked in one column, so their
            // heights add up within the row.
            val rowHeight = maxOf(helper.getOuterHeight(publisherLogoContainer),
                    helper.getOuterHeight(advertiserView) + helper.getOuterHeight(promotedTextView),
                    helper.getOuterHeight(ctaView), helper.getOuterHeight(overflowButton))
            val rowTop = contentBottom - rowHeight
            var x = layoutLeft

            x += helper.layoutLeft(publisherLogoContainer, x, rowTop,
                    contentBottom, Gravity.CENTER_VERTICAL, layoutRight)

            // Centres the two-line stack: rowHeight 40 with advertiser 16 and slug 14 gives a
            // margin of 5, so the advertiser starts 5 below rowTop and the slug ends 5 above
            // contentBottom.
            val margin = (rowHeight - helper.getOuterHeight(advertiserView) - helper.getOuterHeight(promotedTextView)) / 2

            helper.layoutLeft(advertiserView, x, rowTop + margin, contentBottom, Gravity.TOP, layoutRight)
            helper.layoutLeft(promotedTextView, x, rowTop, contentBottom - margin, Gravity.BOTTOM, layoutRight)
            x = if (layoutRight) contentLeft else contentRight
            helper.layoutEnd(overflowButton, x, rowTop, contentBottom, Gravity.CENTER_VERTICAL, layoutRight)
            if (sponsoredLayoutEnabled) x += if (layoutRight) overflowButton.width else -overflowButton.width

            helper.layoutEnd(ctaView, x, rowTop, contentBottom, Gravity.CENTER_VERTICAL, layoutRight)
        }

        // The dismiss button is centred in a row of this height whose top is collapseDistance,
        // where the docked slug also lands.
        val slugHeight = max(promotedTextView.height, dismissButton.height)
        helper.layoutTop(dismissButton, collapseDistance + (slugHeight - dismissButton.height) / 2,
                contentLeft, contentRight, Gravity.RIGHT)

        // Transforms applied by applyCollapse() while docked to the top floater
        imageTranslationRange = (collapseDistance - dfpWrapper.top).toFloat()
        // Moves the CTA's bottom to the bottom of this view once docked.
        ctaTranslationY = (layoutHeight - ctaView.bottom).toFloat()
        // The media's width once applyCollapse has scaled it to 0.5.
        val dfpWrapperWidthWithHalfCollapse = dfpWrapper.width * 0.5f
        val ctaSpace = layoutWidth - dfpWrapperWidthWithHalfCollapse - spacingPx
        // Shrinks the CTA only if it cannot fit beside the half-size media: width 1000, wrapper
        // 900 and spacing 48 leave 502, so a 600 px CTA scales to about 0.84.
        ctaScale = if (ctaSpace < ctaView.width) ctaSpace / ctaView.width else 1f
        val overflowSpace = layoutWidth - dfpWrapperWidthWithHalfCollapse - spacingPx
        overflowTranslationY = (layoutHeight - overflowButton.bottom).toFloat()
        overflowScale = if (overflowSpace < overflowButton.width) overflowSpace / overflowButton.width else 1f
        // Places the slug's right edge spacingPx left of the dismiss button; the right-edge pivot
        // set in onMeasure keeps that edge fixed while it scales.
        promotedTranslationX = (dismissButton.left - spacingPx - promotedTextView.right).toFloat()
        promotedTranslationY = (collapseDistance + (slugHeight - promotedTextView.height) / 2 - promotedTextView.top).toFloat()
        val promotedSpace = dismissButton.left - spacingPx - dfpWrapperWidthWithHalfCollapse - spacingPx
        // Scales the slug down when the space between the half-size media and the dismiss button
        // is narrower than the slug.
        promotedScale = if (promotedSpace < promotedTextView.width) promotedSpace / promotedTextView.width else 1f
        // The media shrinks toward its top, so its bottom moves by the translation minus half its
        // height: range 500 with height 400 gives 300, matching a bottom that goes from top+400 to
        // top+500+200.
        controlsTranslationY = imageTranslationRange - dfpWrapper.height * 0.5f
    }

    /**
     * A non-null maxHeight replaces the parent's height spec with an AT_MOST cap. The title and
     * bottom row are measured first; the media then takes its width-based height, clipped to what
     * is left, and the excerpt receives only the whole lines that still fit.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val exactlyHeightMeasureSpec = if (maxHeight != null) {
            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }

        // Determine the effective measurement container
        val inputWidth = MeasureSpec.getSize(widthMeasureSpec)
        // All height budgeting below uses the capped spec, not the parent's.
        val inputHeight = MeasureSpec.getSize(exactlyHeightMeasureSpec)
        val availableWidth = inputWidth - paddingLeft - paddingRight
        val availableHeight = inputHeight - paddingTop - paddingBottom

        measureChildView(choicesContainer, widthMeasureSpec, exactlyHeightMeasureSpec)

        measureChildWithMargins(muteButton, widthMeasureSpec, widthMeasureSpec, exactlyHeightMeasureSpec,
                0)
        measureChildWithMargins(playButton, widthMeasureSpec, widthMeasureSpec, exactlyHeightMeasureSpec, 0)

        measureChildWithMargins(titleView, widthMeasureSpec, 0, exactlyHeightMeasureSpec, 0)

        val helper = MarginViewGroup

        // Compute the bottom of the title line
        val titleOuterHeight = helper.getOuterHeight(titleView)

        // These bottom-row items are measured as if the title's height were already used.
        measureChildWithMargins(publisherLogoContainer, widthMeasureSpec, 0, exactlyHeightMeasureSpec, titleOuterHeight)
        measureChildWithMargins(ctaView, widthMeasureSpec, 0, exactlyHeightMeasureSpec, titleOuterHeight)
        measureChildWithMargins(overflowButton, widthMeasureSpec, 0, exactlyHeightMeasureSpec, titleOuterHeight)

        // With the slug on top, the promoted text is measured above the media; otherwise it shares
        // the bottom row with the advertiser name.
        val titleTopHeight = if (sponsoredSlugOnTop) {
            // With the slug on top, its height is added to the space used above the media.
            measureChildWithMargins(promotedTextView, widthMeasureSpec, 0,
                    exactlyHeightMeasureSpec, titleOuterHeight)
            titleOuterHeight + helper.getOuterHeight(promotedTextView)
        } else titleOuterHeight

        // The advertiser name is given the width left over after the logo, CTA and overflow in its
        // row.
        val sponsorWidth = helper.getOuterWidth(publisherLogoContainer) + helper.getOuterWidth(ctaView) +
                helper.getOuterWidth(overflowButton)
        val sponsorHeight = if (sponsoredSlugOnTop) {
            measureChildWithMargins(advertiserView, widthMeasureSpec, sponsorWidth,
                    exactlyHeightMeasureSpec, titleTopHeight)
            maxOf(helper.getOuterHeight(publisherLogoContainer), helper.getOuterHeight(advertiserView),
                    helper.getOuterHeight(ctaView), helper.getOuterHeight(overflowButton))
        } else {
            measureChildWithMargins(advertiserView, widthMeasureSpec, sponsorWidth,
                    exactlyHeightMeasureSpec, titleTopHeight)
            measureChildWithMargins(promotedTextView, widthMeasureSpec, sponsorWidth,
                    exactlyHeightMeasureSpec, titleTopHeight)
            maxOf(helper.getOuterHeight(publisherLogoContainer),
                    helper.getOuterHeight(advertiserView) + helper.getOuterHeight(promotedTextView),
                    helper.getOuterHeight(ctaView), helper.getOuterHeight(overflowButton))
        }

        // Total height of the title, optional top slug and bottom row, which the media and excerpt
        // must share with the rest.
        val bottomSponsorHeight = titleTopHeight + sponsorHeight

        // Height from width and ratio: 1000 px at 1.91 gives 524.
        var effectiveImageViewHeight = (availableWidth / getImageOrVideoAspectRatio()).roundToInt()
        // Under a bounded height the media may only fill what is left: with 800 available, 300
        // used and no margins it gets min(500, 524) = 500.
        if (MeasureSpec.getMode(exactlyHeightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val leftoverSpace = availableHeight - bottomSponsorHeight
            val params = getImageOrVideoView().layoutParams as ViewGroup.MarginLayoutParams
            effectiveImageViewHeight = min(leftoverSpace - params.topMargin
                    - params.bottomMargin, effectiveImageViewHeight)
        }

        // Measures whichever media view bindItem made visible, to exact sizes.
        getImageOrVideoView().measure(
                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(effectiveImageViewHeight, MeasureSpec.EXACTLY))

        var y = bottomSponsorHeight + helper.getOuterHeight(getImageOrVideoView())

        // Unbounded height lets the excerpt take its full natural height.
        if (MeasureSpec.getMode(exactlyHeightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            measureChildView(excerptView, widthMeasureSpec, exactlyHeightMeasureSpec)
            y += helper.getOuterHeight(excerptView)
        } else {
            val params = excerptView.layoutParams as ViewGroup.MarginLayoutParams
            // Whole lines that fit in what remains: 800 available, 700 used and a line height of
            // 40 give 2 lines.
            val lines = (availableHeight - y - params.topMargin - params
                    .bottomMargin) / excerptView.lineHeight

            // If not even one line fits, the excerpt is set to GONE so onLayout and the height do
            // not count it.
            if (lines < 1) {
                excerptView.visibility = View.GONE
            } else {
                excerptView.maxLines = lines
                measureChildWithMargins(excerptView, widthMeasureSpec, 0, exactlyHeightMeasureSpec, y)
                y += helper.getOuterHeight(excerptView)
            }
        }

        measureChildView(dismissButton, widthMeasureSpec, exactlyHeightMeasureSpec)

        // resolveSize keeps the content height within the spec, so a maxHeight cap limits the
        // final height.
        val height = resolveSize(y + paddingTop + paddingBottom, exactlyHeightMeasureSpec)
        // collapseDistance is where the docked row sits: height 900 with a 500 px wrapper gives
        // 650.
        collapseDistance = height - (dfpWrapper.measuredHeight * 0.5f).toInt()
        // Pivots for applyCollapse: the media scales from its top-left, the CTA and overflow from
        // their bottom-right, and the slug from its right-centre.
        dfpWrapper.pivotX = 0f
        dfpWrapper.pivotY = 0f
        ctaView.pivotX = ctaView.width.toFloat()
        ctaView.pivotY = ctaView.height.toFloat()
        overflowButton.pivotX = overflowButton.width.toFloat()
        overflowButton.pivotY = overflowButton.height.toFloat()
        promotedTextView.pivotX = promotedTextView.width.toFloat()
        promotedTextView.pivotY = promotedTextView.height / 2f
        // The background is measured to the full final height so whitespace taps anywhere in the
        // card reach it.
        measureChildView(backgroundView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))

        setMeasuredDimension(inputWidth, height)
    }

    /**
     * Starts a session: plays the ad's video only if resumption is flagged and this view handles
     * video, then clears the flag. Since the flag starts true, the first resume also plays the
     * video.
     */
    override fun onResume() {
        if (shouldResumeVideo && videoAdPresent) {
            adItem.getDfpMediaContent()?.videoController?.play()
        }
        shouldResumeVideo = false
        onSessionBegun()
    }
}
