/*
 * Shows an MRAID HTML ad as a feed item, scales it to fit the space it is given, and sends its
 * native actions, impressions and viewability events to ad reporting. bindItem takes effect only
 * once per view: it sizes the MraidView, wires every MRAID callback and then loads the item's
 * markup. onMeasure picks a scale factor and stores the scaled size in contentWidth and
 * contentHeight, which onLayout then uses to centre the ad, with the report button at the bottom
 * end. setActive drives the ImpressionTracker, whose onImpression starts the viewability session
 * made on load, and onDetachedFromWindow finishes that session once an impression is logged.
 */
package flipboard.gui.section.item

import flipboard.gui.Activatable
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.ads2.ImpressionTracker
import app.ads2.Navigation
import app.ads2.UiHelper.formatFlipboardAndroidUserAgent
import app.ads2.getFlipboardActivity
import app.feed.text.UiUtils
import app.math.DisplayUtils
import ads.reporting.AdHelper
import ads.view.WebAdSession
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FeedItemView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.min

/**
 * Displays MRAID html ads.
 */
class MraidAdItemView(context: Context) : FeedItemView(context), AdItemHost, Activatable, ImpressionTracker.ImpressionListener {
    private val itemSpaceOverflow by bindDimen(R.dimen.item_space_overflow)
    private val mraidView: MraidView by bindView(R.id.mraid_container)
    /**
     * Scaled ad size, written by onMeasure and read by onLayout to centre the ad; it stays 0 until
     * the first measure.
     */
    private var contentWidth = 0
    private var contentHeight = 0
    /**
     * True only when the item's size is exactly 1x1; it switches onMeasure to the
     * fill-the-given-space path and bindItem drops the padding.
     */
    private var isTrackingPixel = false
    /**
     * Assigned only in bindItem, so getItem, the click and impression paths and
     * onDetachedFromWindow all need a successful bind first.
     */
    private lateinit var contentItem: FeedItem
    /**
     * The tracker gets this view as its listener, so its impressions come back through
     * onImpression.
     */
    private val visibilityHelper: ImpressionTracker = ImpressionTracker(this)
    private val moreButton = ImageView(context)
    private val showMoreButton = AdHelper.isAdReportButtonEnabled()
    /**
     * The report button is black on a light background and white otherwise; bindItem applies the
     * same tint again and also paints the theme background when this is set.
     */
    var lightBackground = false
        set(value) {
            UiUtils.setImageTint(moreButton, UiUtils.getColorRes(context, if (value) R.color.black else R.color.white))
            field = value
        }
    /**
     * Makes bindItem one-shot: a later call, even with another item, keeps the first ad in place.
     */
    private var isBound = false
    var onMraidViewLoaded: (() -> Unit)? = null
    /**
     * Exists only for pre-embedded ads after the markup has loaded, so every use goes through a
     * null-safe call.
     */
    private var viewabilityTracker: WebAdSession? = null

    private fun reportClickTracking() {
        // Clicks are reported from the native feature handlers of the MRAID view, upstream to AdManager.
        val clickTrackingUrls = contentItem.clickTrackingUrls
        val flintAd = contentItem.flintAd
        AdManager.performAdClick(clickTrackingUrls, flintAd, contentItem.dfpNativeCustomTemplateAd, "celtraTag")
    }

    override fun getItem(): FeedItem =
        contentItem

    override fun getView(): MraidAdItemView =
        this

    /**
     * A null item returns before isBound is set, so a later call with a real item can still bind.
     */
    override fun bindItem(parentSection: Section, section: Section, item: FeedItem?) {
        if (isBound || item == null) {
            return
        }
        this.contentItem = item
        if (lightBackground) {
            setBackgroundColor(UiUtils.resolveThemeColor(context, R.attr.backgroundDefault))
        }
        val size = contentItem.size
        if (size != null) {
            // A 1x1 size marks a tracking pixel and a 300x250 size does not; with no size the flag
            // stays false and the layout-file size is kept.
            isTrackingPixel = size.width == 1 && size.height == 1
            // These layout params hold the ad's natural size, and onMeasure scales from them.
            mraidView.layoutParams.width = DisplayUtils.dpToPx(size.width, context)
            mraidView.layoutParams.height = DisplayUtils.dpToPx(size.height, context)
        }
        if (isTrackingPixel) {
            // Removes the vertical overflow padding that init applies.
            setPadding(0, 0, 0, 0)
        }
        mraidView.setUserAgentFormatter {
            formatFlipboardAndroidUserAgent(it)
        }
        mraidView.supportedFeatures = listOf(
                MraidView.MraidFeature.TEL,
                MraidView.MraidFeature.SMS
        )
        // Each native handler reports the click first and then acts; the browser opens only when a
        // flintAd exists, but the click is reported either way.
        mraidView.mraidNativeFeatureOpenBrowser = { url ->
            reportClickTracking()
            contentItem.flintAd?.let { AdManager.handleAdClick(getFlipboardActivity(), section, it, url) }
        }
        mraidView.mraidNativeFeatureCallTel = { url ->
            reportClickTracking()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            context.startActivity(intent)
        }
        mraidView.mraidNativeFeatureSendSms = { url ->
            reportClickTracking()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            context.startActivity(intent)
        }
        // Builds a minimal video FeedItem whose id and source are both the given url, stamped with
        // the current time, and opens it.
        mraidView.mraidNativeFeaturePlayVideo = { url ->
            reportClickTracking()
            val videoItem = FeedItem()
            videoItem.id = url
            videoItem.sourceURL = url
            videoItem.type = "video"
            videoItem.dateCreated = System.currentTimeMillis()
            Navigation.openFeedItem(context, videoItem, "layout")
        }

        // While the ad is expanded, a back press collapses it and returns true to consume the
        // press; the expand handler registers this listener and the close handler removes it.
        val backPressedListener = FlipboardActivity.BackPressedListener {
            mraidView.closeAd()
            true
        }

        // The viewability session is made only for pre-embedded ads and is posted to the main
        // thread, so onMraidViewLoaded may run before it exists.
        mraidView.mraidViewLoaded = {
            val flintAd = contentItem.flintAd
            if (flintAd?.opensdk_preembedded == true) {
                FlipboardManager.getInstance().runOnMainThread {
                    viewabilityTracker = WebAdSession.create(mraidView.webView)
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.mraidViewExpanded = {
            val tapToExpand = contentItem.metricValues?.tap_to_expand
            AdManager.logAdMetricSimple(tapToExpand, contentItem.flintAd, true, false)
            getFlipboardActivity().addBackPressedListener(backPressedListener)
        }
        mraidView.mraidViewClosed = {
            val collapse = contentItem.metricValues?.collapse
            AdManager.logAdMetricSimple(collapse, contentItem.flintAd, true, false)
            getFlipboardActivity().removeBackPressedListener(backPressedListener)
        }

        // The same pre-embedded flag that decides on a viewability session is passed to the
        // loader.
        val preembedded = contentItem.flintAd?.opensdk_preembedded == true
        mraidView.loadAdMarkup(contentItem.script ?: "", preembedded)

        // Set only after the markup load starts; the report button's tint and click handler
        // follow.
        isBound = true

        UiUtils.setImageTint(moreButton, UiUtils.getColorRes(context, if (lightBackground) R.color.black else R.color.white))

        moreButton.setOnClickListener {
            AdHelper.showReportDialog(context, section, item, this)
        }
    }

    /**
     * The only shown teardown of the MRAID view; isBound stays true, so bindItem will not load it
     * again.
     */
    fun pauseMraidView() {
        mraidView.destroyView()
    }

    override fun canHandleOffset(offset: Int): Boolean {
        return false
    }

    /**
     * Forwards the state to the impression tracker and returns the flag unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        visibilityHelper.setActive(active)
        return active
    }

    override fun isDismissible(): Boolean {
        return false
    }

    /**
     * Tracking restarts on every impression callback, but logging and startPlayback run only while
     * the ad's impression is not yet marked as logged.
     */
    override fun onImpression() {
        contentItem.flintAd?.let { flintAd ->
            viewabilityTracker?.startTracking()
            if (!flintAd.impressionLogged) {
                AdManager.logImpression(flintAd.impressionValue, AdManager.AdEventType.IMPRESSION, flintAd.impression_tracking_urls, flintAd, this)
                viewabilityTracker?.startPlayback()
            }
        }
    }

    override fun onDetachedFromWindow() {
        // The tracker is finished and then dropped only once an impression has been logged. After
        // that, later impression or detach callbacks do nothing with it.
        contentItem.flintAd?.let { flintAd ->
            if (flintAd.impressionLogged) {
                viewabilityTracker?.finishTracking()
                viewabilityTracker = null
            }
        }
        super.onDetachedFromWindow()
    }

    override fun onTimeSpent(timeSpentMillis: Long) {}
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Inner box is the view's own bounds minus padding; for example, width 1080, no side
        // padding and contentWidth 900 give paddedLeft 90.
        val innerLeft = paddingLeft
        val innerTop = paddingTop
        val innerBottom = bottom - top - paddingBottom
        val innerRight = right - left - paddingRight

        val paddedLeft = innerLeft + (innerRight - innerLeft - contentWidth) / 2
        val paddedTop = innerTop + (innerBottom - innerTop - contentHeight) / 2

        // The child is placed at its unscaled size; the translation set in onMeasure moves the
        // scaled image so it starts at paddedLeft and paddedTop.
        FeedItemView.layoutTop(mraidView, paddedTop, paddedLeft, innerRight, Gravity.START)

        // The report button sits at the bottom end of the padded area, whatever the ad's size.
        FeedItemView.layoutBottom(moreButton, innerBottom, innerLeft, innerRight, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (isTrackingPixel) {
            // For a 1x1 pixel ad, lay out directly using the given width and height.
            contentWidth = width
            contentHeight = height
            mraidView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else {
            val contentAreaWidth = width - paddingLeft - paddingRight
            val contentAreaHeight = height - paddingTop - paddingBottom
            val adWidth = mraidView.layoutParams.width
            val adHeight = mraidView.layoutParams.height
            // adRatio fits the ad to the width and targetRatio fits it to the height; for a
            // 1000x400 area and a 600x500 ad, 400 is not above 500*1.667, so 0.8 is used, giving
            // content 480x400.
            val adRatio = contentAreaWidth / adWidth.toFloat()
            val targetRatio = contentAreaHeight / adHeight.toFloat()
            val ratio = if (adWidth > adHeight && contentAreaHeight > adHeight * adRatio) {
                // Make landscape ad to have whole content to be shown inside parent space.
                adRatio
            } else {
                // Make portrait ad to be used to stretch out to take as much space of their parent as possible.
                targetRatio
            }
            // Don't scale ads larger
            val scale = min(ratio, 1f)
            mraidView.scaleX = scale
            mraidView.scaleY = scale
            // Scaling and translation don't change the measured size, so the scaled size is stored for layout.
            contentWidth = (adWidth * scale).toInt()
            contentHeight = (adHeight * scale).toInt()
            // Scaling pivots on the centre by default, so the example's translation of -60 and -50
            // moves the scaled 480x400 image to the top-left of its 600x500 box.
            mraidView.translationX = (contentWidth - adWidth).toFloat() / 2
            mraidView.translationY = (contentHeight - adHeight).toFloat() / 2
            // The ad is measured at full unscaled size; only its drawing is scaled.
            mraidView.measure(MeasureSpec.makeMeasureSpec(adWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY))
        }
        measureChildView(moreButton, widthMeasureSpec, heightMeasureSpec)
        // The view always takes the full size it is offered, whether it holds a tracking pixel or
        // a scaled ad.
        setMeasuredDimension(width, height)
    }

    init {
        inflate(context, R.layout.item_mraid_ad, this)
        val spacingOverflow = itemSpaceOverflow
        // Equal top and bottom overflow padding; bindItem clears it for tracking pixels.
        setPadding(0, spacingOverflow, 0, spacingOverflow)

        if (showMoreButton) {
            moreButton.setImageResource(R.drawable.ic_more_vert)
            moreButton.layoutParams = MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val padding = resources.getDimensionPixelSize(R.dimen.spacing_8)
            moreButton.setPadding(padding, padding, padding, padding)
            // The button is added as a child only when reporting is enabled; otherwise it is never
            // added and is only set to GONE.
            addView(moreButton)
        }
        moreButton.visibility = if (showMoreButton) View.VISIBLE else View.GONE
    }
}
