/*
 * Hosts an ad-manager ad view inside a feed item, with an optional overflow button that opens an
 * ad report dialog. The caller assigns publisherAdView, then bind adds it once with vertical
 * margins. onMeasure sizes the ad to its ad size, or for full-bleed items to all the given space
 * while resizing the ad to match, and onLayout centers it and pins the button to the bottom end.
 * setActive forwards activity to the impression tracker and resumes or pauses the ad; the
 * tracker's onImpression and onTimeSpent callbacks log metrics from the bound item, so they rely
 * on bind having run.
 */
package flipboard.gui.section.item

import flipboard.gui.Activatable
import ads.reporting.AdHelper
import app.ads2.ImpressionTracker
import app.feed.text.UiUtils
import app.math.DisplayUtils
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.MarginViewGroup
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

class FeedAdItemView(context: Context) : MarginViewGroup(context), AdItemHost,
    Activatable, ImpressionTracker.ImpressionListener {

    /**
     * The tracker gets this view as its listener and calls back onImpression and onTimeSpent.
     */
    private val adVisibilityHelper = ImpressionTracker(this)

    /**
     * Must be assigned before bind, measure, layout or setActive run; each of them reads it
     * without a check.
     */
    lateinit var publisherAdView: AdManagerAdView
    private lateinit var feedItem: FeedItem
    /**
     * Guards against a second bind adding publisherAdView again, which would throw because a view
     * can have only one parent.
     */
    private var bound = false
    var fromBriefing = false
    var fullBleed = false
    /**
     * Cache of the last computed ad size, so that setAdSizes runs only when that size changes.
     */
    private var measuredWidth = 0
    private var measuredHeight = 0
    /**
     * When set, attaching hides the view until setActive(true) makes it visible again.
     */
    var flipping = false
    private val moreButton = ImageView(context)
    private val moreButtonEnabled = AdHelper.isAdReportButtonEnabled()

    init {
        val spacing = resources.getDimensionPixelSize(R.dimen.spacing_8)

        // Get current night mode configuration
        val nightMode = FlipboardManager.instance.currentActivity?.let { activity ->
            UiUtils.isInNightMode(activity)
        } ?: false

        // Choose color resource based on night mode
        val colorRes = if (nightMode) R.color.white else R.color.black

        // The button is added only when reporting is enabled; it is tinted white in night mode and
        // black otherwise, and it falls back to black when there is no current activity.
        if (moreButtonEnabled) {
            moreButton.apply {
                setImageResource(R.drawable.ic_more_vert)
                layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(spacing, spacing, spacing, spacing)
                UiUtils.setImageTint(this, UiUtils.getColorRes(context, colorRes))
                addView(this)
            }
        }
    }

    fun destroyAdView() {
        publisherAdView.destroy()
    }

    /**
     * Resumes the ad while the item is active and pauses it otherwise.
     */
    override fun setActive(active: Boolean): Boolean {
        // The impression tracker is told first, before the ad is resumed or paused.
        adVisibilityHelper.onActiveChanged(active)
        if (active) {
            // This undoes the GONE set in onAttachedToWindow while flipping.
            visibility = VISIBLE
            publisherAdView.resume()
        } else {
            publisherAdView.pause()
        }
        return active
    }

    override fun onTimeSpent(timeSpentMillis: Long) {
        // Nothing is logged when the item has no ad metric values or no viewed entry.
        feedItem.adMetricValues?.viewed?.let { viewedUrls ->
            AdManager.logAdMetricWithValue(
                viewedUrls,
                timeSpentMillis,
                null,
                null,
                fromBriefing
            )
        }
    }

    override fun onOffsetChanged(offset: Int): Boolean = false

    /**
     * Repeat calls and a null item both return before anything is set, so feedItem stays
     * uninitialized if no non-null item has been bound.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (bound) {
            return
        }
        if (item == null) {
            return
        }
        feedItem = item
        fullBleed = item.isMraidFullBleed()
        val spacing = resources.getDimensionPixelSize(R.dimen.spacing_10)

        // The width wraps its content; the height is the ad size's height converted from dp to
        // pixels, or 0 when the ad has no size.
        publisherAdView.layoutParams = MarginLayoutParams(
                LayoutParams.WRAP_CONTENT,
                DisplayUtils.dpToPx((publisherAdView.adSize?.height ?: 0).toFloat(), context)
        ).apply {
            // The new params start with zero side margins, so this sets only a top and bottom gap
            // of spacing_10.
            setMargins(leftMargin, spacing, rightMargin, spacing)
        }
        addView(publisherAdView)

        // The listener captures this bind's section and item for the report dialog.
        moreButton.setOnClickListener { v: View -> handleMoreClick(this, section, item, v) }
        bound = true
    }

    /**
     * Only full-bleed ads allow prefetch.
     */
    override fun allowsPrefetch(): Boolean = fullBleed

    override fun getItem() = feedItem

    override fun getView() = this

    override fun onImpression() {
        // Items without a flint ad log no impression.
        feedItem.flintAd?.let {
            AdManager.logImpression(
                it.impressionValue,
                AdManager.AdEventType.IMPRESSION,
                it.impression_tracking_urls,
                it,
                null
            )
        }
    }

    override fun onAttachedToWindow() {
        if (flipping) {
            visibility = GONE
        }

        // The button shows only when reporting is enabled and the parent's context is a
        // FlipboardActivity, the same condition handleMoreClick needs to open the dialog.
        val activity = (parent as? View)?.context as? FlipboardActivity
        moreButton.visibility = if (moreButtonEnabled && activity != null) {
            VISIBLE
        } else {
            GONE
        }

        super.onAttachedToWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val paddingBottom = paddingBottom
        val width = r - l
        val height = b - t
        val availableLeft = paddingLeft
        val availableRight = width - paddingRight
        val availableTop = paddingTop
        val availableBottom = height - paddingBottom
        val adHorizontalOffset = (availableRight - availableLeft - MarginViewGroup.getOuterWidth(publisherAdView)) / 2
        // The ad is centered vertically inside the padding. Height 600, padding 20 top and bottom,
        // outer ad height 500: 20 + (580 - 20 - 500) / 2 = 50.
        val adVerticalOffset = availableTop + (availableBottom - availableTop - MarginViewGroup.getOuterHeight(publisherAdView)) / 2
        MarginViewGroup.layoutTop(publisherAdView, adVerticalOffset, adHorizontalOffset, availableRight, Gravity.START)
        // The button is anchored to the bottom end of the padded area, over the ad.
        MarginViewGroup.layoutBottom(moreButton, availableBottom, availableLeft, availableRight, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val adWidth = publisherAdView.adSize?.width?.toFloat() ?: 0f
        val adHeight = publisherAdView.adSize?.height?.toFloat() ?: 0f
        // Full-bleed ads take the whole size offered by the parent; other ads use their ad size
        // converted from dp to pixels, or 0 when they have no size.
        val measuredWidth = if (fullBleed) MeasureSpec.getSize(widthMeasureSpec) else DisplayUtils.dpToPx(adWidth, context)
        val measuredHeight = if (fullBleed) MeasureSpec.getSize(heightMeasureSpec) else DisplayUtils.dpToPx(adHeight, context)
        if (measuredWidth != this.measuredWidth || measuredHeight != this.measuredHeight) {
            this.measuredWidth = measuredWidth
            this.measuredHeight = measuredHeight
            // Only full-bleed ads are resized, using the new pixel size converted back to dp.
            if (fullBleed) {
                publisherAdView.setAdSizes(AdSize(DisplayUtils.pxToDp(this.measuredWidth, context), DisplayUtils.pxToDp(this.measuredHeight, context)))
            }
        }

        // The ad is always measured at exactly the cached size, even when it hasn't changed.
        publisherAdView.measure(MeasureSpec.makeMeasureSpec(this.measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(this.measuredHeight, MeasureSpec.EXACTLY))
        // Under an unspecified height, the view wraps the ad plus padding; otherwise it takes the
        // offered height. The width always equals the offered width.
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            paddingTop + MarginViewGroup.getOuterHeight(publisherAdView) + paddingBottom
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }

        measureChildView(moreButton, widthMeasureSpec, heightMeasureSpec)

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    companion object {

        /**
         * The dialog opens only when the parent's context is a FlipboardActivity and the item is
         * non-null; otherwise the click does nothing.
         */
        private fun handleMoreClick(adItemView: FeedAdItemView, section: Section?, item: FeedItem?, view: View) {
            val parent = adItemView.parent
            val context = (parent as? View)?.context
            val activity = context as? FlipboardActivity
            if (activity != null && item != null) {
                AdHelper.showReportDialog(activity, section, item, adItemView)
            }
        }
    }
}
