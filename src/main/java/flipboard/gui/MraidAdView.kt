/*
 * Shows one MRAID ad from a feed item in padded, centered space, shrinking its web view to fit and
 * routing the ad's native requests to click tracking, intents and in-app navigation. setAd must
 * run first: it stores the item, sizes the web view from the item's dp size and loads the markup,
 * and every later callback reads that item. setActive drives the ImpressionTracker, which calls
 * onImpression and onTimeSpent to start and finish viewability tracking. onMeasure computes the
 * scaled box that onLayout then centers.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import kotlin.math.min
import app.math.DisplayUtils
import flipboard.gui.Activatable
import app.ads2.ImpressionTracker
import app.ads2.Navigation
import app.ads2.UiHelper
import app.ads2.getFlipboardActivity
import ads.view.WebAdSession

class MraidAdView(context: Context, private val maxHeight: Int?) : MarginViewGroup(context), Activatable, ImpressionTracker.ImpressionListener {

    var onMraidViewLoaded: (() -> Unit)? = null

    /**
     * Set only by setAd; because it is lateinit, any ad event or click before that throws.
     */
    private lateinit var contentItem: FeedItem

    /**
     * Must be assigned before an impression fires for an item with a flint ad, or onImpression
     * throws.
     */
    lateinit var adManager: AdManager2
    /**
     * Created only for pre-embedded ads, and lives from load until the first onTimeSpent.
     */
    private var viewabilityTracker: WebAdSession? = null

    private val mraidView: MraidView by bindView(R.id.homescreen_mraid_ad_container)
    private val adVisibilityTracker = ImpressionTracker(this)
    private var isAdBound = false
    /**
     * True when the item's size is 1 by 1; such an ad fills all offered space, unpadded and
     * unscaled.
     */
    private var isOneByOne = false

    private var measuredWidth = 0
    private var measuredHeight = 0

    init {
        View.inflate(context, R.layout.homescreen_mraid_ad_item, this)
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val mediumMargin = resources.getDimensionPixelSize(R.dimen.spacing_20)
        val extraLargeMargin = resources.getDimensionPixelSize(R.dimen.spacing_32)
        setPadding(extraLargeMargin, mediumMargin, extraLargeMargin, mediumMargin)
    }

    /**
     * Every native request from the ad reports a click here before acting, using the item's
     * tracking URLs and ad objects.
     */
    private fun reportClickTracking() {
        AdManager.performAdClick(contentItem.clickTrackingUrls, contentItem.flintAd, contentItem.dfpNativeCustomTemplateAd, "celtraTag")
    }

    fun resetMraidView() = mraidView.destroyView()

    override fun setActive(active: Boolean): Boolean {
        adVisibilityTracker.setActive(active)
        return active
    }

    override fun onTimeSpent(timeSpentMillis: Long) {
        contentItem.adMetricValues?.viewed?.let {
            AdManager.logAdMetricWithValue(it, timeSpentMillis, null, null, true)
        }
        // Viewability tracking is finished once when the ad is deactivated, then dropped, so the
        // next deactivation does not finish it again.
        viewabilityTracker?.finishTracking()
        viewabilityTracker = null
    }

    override fun onImpression() {
        viewabilityTracker?.startTracking()
        contentItem.flintAd?.let {
            adManager.trackAdEvent(it, it.impression_tracking_urls, AdManager.AdEventType.IMPRESSION, viewabilityTracker, this)
        }
    }

    /**
     * Centers the scaled box: parentWidth already excludes right padding, so for width 404,
     * padding 32 per side and a 300 px box, mraidLeft = 32 + (372 - 32 - 300) / 2 = 52.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val parentHeight = bottom - top - paddingBottom
        val parentWidth = right - left - paddingRight

        val mraidLeft = paddingLeft + (parentWidth - paddingLeft - measuredWidth) / 2
        val mraidTop = paddingTop + (parentHeight - paddingTop - measuredHeight) / 2
        MarginViewGroup.layoutWithGravity(mraidView, mraidTop, mraidLeft, parentWidth, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var newHeightMeasureSpec = heightMeasureSpec
        // A given maxHeight replaces the parent's height limit with an AT_MOST cap, even if the
        // parent offered more; a 1x1 ad keeps the parent's spec.
        if (maxHeight != null && !isOneByOne) {
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        }

        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(newHeightMeasureSpec)
        val parentWidth: Int
        var parentHeight: Int

        // Padding is not subtracted here because setAd cleared it for a 1x1 ad.
        if (isOneByOne) {
            parentWidth = availableWidth
            parentHeight = availableHeight
            measuredWidth = parentWidth
            measuredHeight = parentHeight

            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY))
        } else {
            parentWidth = availableWidth - paddingLeft - paddingRight
            parentHeight = availableHeight - paddingTop - paddingBottom
            // The ad's native pixel size from setAd; in this branch the web view is measured at
            // this size and only drawn scaled.
            val mraidWidth = mraidView.layoutParams.width
            val mraidHeight = mraidView.layoutParams.height
            val widthRatio = parentWidth.toFloat() / mraidWidth.toFloat()
            // Height sets the scale when height is bounded and the ad is square or portrait, or
            // when fitting the width would overflow the height; otherwise width does. E.g. a
            // 320x50 ad in 300x210 px: 50 * 0.9375 = 46.9 fits, so scale is 0.9375; a 300x600 ad
            // gets 210 / 600 = 0.35. Scale is then capped at 1, so small ads are never enlarged.
            val scale = if (MeasureSpec.getMode(newHeightMeasureSpec) != MeasureSpec.UNSPECIFIED && (mraidWidth <= mraidHeight || !(parentHeight > mraidHeight * widthRatio))) {
                parentHeight.toFloat() / mraidHeight.toFloat()
            } else {
                widthRatio
            }
            val limitedScale = min(scale, 1f)
            mraidView.scaleX = limitedScale
            mraidView.scaleY = limitedScale

            measuredWidth = (mraidWidth * limitedScale).toInt()
            measuredHeight = (mraidHeight * limitedScale).toInt()
            // Scaling pivots on the view's center by default, so shifting by half the size change
            // moves the shrunk content to the box's top-left, e.g. (300 - 320) / 2 = -10 px.
            mraidView.translationX = (measuredWidth - mraidWidth) / 2f
            mraidView.translationY = (measuredHeight - mraidHeight) / 2f

            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(mraidWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mraidHeight, MeasureSpec.EXACTLY))
            parentHeight = paddingTop + measuredHeight + paddingBottom
        }
        setMeasuredDimension(availableWidth, parentHeight)
    }

    fun setAd(item: FeedItem?) {
        // Null items and any item after the first bound one are ignored.
        if (isAdBound || item == null) {
            return
        }
        contentItem = item
        item.size?.let {
            isOneByOne = it.width == 1 && it.height == 1
            val layoutParams = mraidView.layoutParams
            layoutParams.width = DisplayUtils.dpToPixels(it.width, context)
            layoutParams.height = DisplayUtils.dpToPixels(it.height, context)
        }
        if (isOneByOne) {
            setPadding(0, 0, 0, 0)
        }

        mraidView.setUserAgentFormatter(UiHelper::formatFlipboardAndroidUserAgent)
        mraidView.supportedFeatures = listOf(MraidView.MraidFeature.TEL, MraidView.MraidFeature.SMS)
        // Browser opens go through the ad click handler only when the item has a flint ad; tel and
        // SMS links open dial and send intents.
        mraidView.mraidNativeFeatureOpenBrowser = { url ->
            reportClickTracking()

            val activity = getFlipboardActivity()
            contentItem.flintAd?.let { AdManager.handleAdClick(activity, null, it, url) }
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
        mraidView.mraidNativeFeaturePlayVideo = { url ->
            reportClickTracking()

            val videoFeedItem = FeedItem().apply {
                id = url
                sourceURL = url
                type = "video"
                dateCreated = System.currentTimeMillis()
            }
            Navigation.openFeedItem(context, videoFeedItem, "layout")
        }
        // Registered only while the ad is expanded; a back press closes the ad and reports it
        // handled.
        val onBackPressedCallback = FlipboardActivity.BackPressedListener {
            mraidView.closeAd()
            true
        }
        // Viewability is set up on the main thread, from the loaded web view, only for
        // pre-embedded ads.
        mraidView.mraidViewLoaded = {
            if (contentItem.flintAd?.opensdk_preembedded == true) FlipboardManager.instance.runOnMainThread {
                viewabilityTracker = WebAdSession.create(mraidView.webView)
            }

            onMraidViewLoaded?.invoke()
        }
        // Expand adds and close removes the same back-press listener, each after logging its
        // metric.
        mraidView.mraidViewExpanded = {
            AdManager.logAdMetricSimple(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, true)

            val activity = getFlipboardActivity()
            activity.addBackPressedListener(onBackPressedCallback)
        }
        mraidView.mraidViewClosed = {
            AdManager.logAdMetricSimple(contentItem.metricValues?.collapse, contentItem.flintAd, true, true)

            val activity = getFlipboardActivity()
            activity.removeBackPressedListener(onBackPressedCallback)
        }
        val preEmbedded = contentItem.flintAd?.opensdk_preembedded ?: false
        mraidView.loadAdMarkup(contentItem.script.orEmpty(), preEmbedded)
        isAdBound = true
    }
}
