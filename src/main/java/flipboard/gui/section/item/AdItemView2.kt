package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.ads2.CrashReporter
import app.ads2.getFlipboardActivity
import ads.view.NativeAdSession
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section

/**
 * Displays an ad feed item in a [ConstructedNativeAdView], which is wrapped in a [NativeAdView]
 * when a DFP unified native ad is used.
 */
class AdItemView2(private val context: Context, isDfpUnifiedNativeAd: Boolean) : AdItemHost {
    private val itemSpace = context.resources.getDimensionPixelSize(R.dimen.item_space)
    private val itemSpaceOverflow = context.resources.getDimensionPixelSize(R.dimen.item_space_overflow)

    private val pager: ConstructedNativeAdView = ConstructedNativeAdView.FACTORY.create(context, useBindableModel = true)
    private val nativeAdView: NativeAdView?

    /** The root view to be used to track viewability for this ad. */
    private val rootView: ViewGroup

    /** Used for tracking viewability and video playback. */
    private var viewabilityTracker: NativeAdSession? = null

    /**
     * Used to determine when the ad is onscreen in order to perform some actions such as track ad
     * viewability and start video playback.
     */
    private var visibleOnPage = false

    private lateinit var adItem: FeedItem

    /**
     * With a DFP unified native ad the padding goes on the NativeAdView wrapper instead of the
     * inner view, so spacing is applied once.
     */
    init {
        pager.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (!isDfpUnifiedNativeAd) {
            pager.setPadding(itemSpace, itemSpace, itemSpace, itemSpaceOverflow)
        }

        if (isDfpUnifiedNativeAd) {
            nativeAdView = pager.wrapInNativeAdView().apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setPadding(itemSpace, itemSpace, itemSpace, itemSpaceOverflow)
                // Kept hidden until the ad session begins.
                visibility = View.GONE
            }
        } else {
            nativeAdView = null
        }
        // The view to track the ad's viewability.
        rootView = nativeAdView ?: pager
    }

    override fun getView(): ViewGroup = rootView

    override fun getItem(): FeedItem = adItem

    override fun canSwipe(offset: Int): Boolean {
        return false
    }

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (item == null) return
        this.adItem = item
        // Items with no referenced ad item are stored but otherwise left unbound.
        val enhancementItem = item.refersTo ?: return
        adItem.dfpUnifiedNativeAd?.let { nativeAdView?.setNativeAd(it) }
        pager.bindItem(adItem, section)
        // Unified native and custom template ads handle their own clicks, so the view's listener
        // is set only for other ads.
        if (nativeAdView == null && !enhancementItem.isDfpCustomTemplateAd()) {
            pager.setOnClickListener { onAdClicked(section, enhancementItem, it) }
        } else {
            pager.setOnClickListener(null)
        }
        pager.onPageOffsetChanged = ::onPageOffsetChanged
        pager.onSessionBegun = ::onSessionBegun

        // Verification is only initialized for ads that are neither Facebook nor native AdX ads.
        if (!(adItem.flintAd?.sub_type == "facebook" || adItem.flintAd?.sub_type == "native_adx")) {
            initVerification()
        }
        //display open measurement for gam custom template ad
        val customId =  adItem.dfpNativeCustomTemplateAd?.customFormatId
        // One custom format id is excluded from open measurement.
        if (customId!=null && customId != "11863818") {
            try {
                // Marked as started before the measurement call, so the flag is set even when
                // starting throws.
                adItem.flintAd?.gamOmStarted = true
                adItem.dfpNativeCustomTemplateAd?.displayOpenMeasurement?.let {
                    it.setView(rootView)
                    it.start()
                }

            } catch (e: Exception) {
                // Failure is reported with each asset name and its text, joined by dashes, plus
                // the format id.
                adItem.dfpNativeCustomTemplateAd?.let { customAd ->
                    val assetText = customAd.availableAssetNames?.joinToString("-") { "$it : ${customAd.getText(it)}" }
                    CrashReporter.logException(e, assetText + " - " + customAd.customFormatId)
                }
            }

        }
    }

    private fun onAdClicked(section: Section?, item: FeedItem, view: View) {
        item.flintAd?.let { AdManager.handleAdClick(pager.getFlipboardActivity(), section, it, item.sourceURL) }
        AdManager.logAdClick(item.clickTrackingUrls, item.flintAd)
    }

    override fun isFullBleed(): Boolean {
        return false
    }

    private fun onPageOffsetChanged(isFullyOffscreen: Boolean) {
        // Start or stop ad tracking and video playback based on whether the ad is on screen.
        viewabilityTracker?.let {
            // Despite its name, the parameter is the page's active (on screen) state that
            // ConstructedNativeAdView.setActive passes, and it is stored in visibleOnPage: coming on
            // screen starts tracking and playback, and going off screen finishes tracking and
            // creates a fresh session for the next showing.
            if (!visibleOnPage && isFullyOffscreen) {
                it.startTracking()
                it.startPlayback()
            } else if (visibleOnPage && !isFullyOffscreen) {
                it.finishTracking()
                initVerification()
            }
        }
        visibleOnPage = isFullyOffscreen
    }

    private fun onSessionBegun() {
        // Reveal the native ad view.
        nativeAdView?.visibility = View.VISIBLE

        // Trigger the Flint impression counter.
        adItem.flintAd?.let {
            // The impression is logged only for custom template ads.
            if (adItem.dfpNativeCustomTemplateAd != null) {
                AdManager.logImpression(it.impressionValue,
                    AdManager.AdEventType.IMPRESSION,
                    it.impression_tracking_urls,
                    it,
                    pager)
            }
        }
    }

    private fun initVerification() {
        adItem.flintAd?.vendor_verification_scripts?.let {
            // Replaces any existing session; with no verification scripts the previous session is
            // kept.
            viewabilityTracker = NativeAdSession.create(pager, context, it, false)
        }
    }
}
