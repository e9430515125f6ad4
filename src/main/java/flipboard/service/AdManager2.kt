/*
 * Paces and fetches ads for one scrolling feed. fetchAds decides from the feed's position and this
 * manager's counters whether a request is due, asks the ad server on an io thread, and loads the
 * answer through NativeAdHelper. Back on the main thread it either hands the ad to placeAdFunction
 * or reports it unplaced or skipped. The placed ads live in the feed and are read through
 * placedAdsGetter. This class keeps only the request in flight, the placement count behind pacing,
 * the last request position, quartile flags and the persistent video ad; clearPlacements starts a
 * new load over and destroy stops a running request.
 */
package flipboard.service

import ads.AdConfig
import ads.reporting.AdHelper
import ads.reporting.BrandSafetyTargetingKeys
import android.app.Activity
import android.view.View
import app.ads2.NativeAdHelper
import app.ads2.VideoAdSupport
import flipboard.abtest.Experiments
import flipboard.model.Ad
import flipboard.util.FlipLog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.TreeMap

/**
 * The ad manager of a scrolling feed. It asks the app's ad server (flint) for the section's next ad
 * when the reader nears the end of what is loaded, loads it (or the ad server's redirect to GAM) and
 * hands the ready [AdManager.PendingAd] to the feed to place; the feed reports each placement back.
 * It reports ads that come into view, and the ones left unseen when the feed is refreshed or closed.
 *
 * [placedAdsGetter] gives the feed's placed ads by adapter position; [placeAdFunction] places one.
 * An [external] manager serves ads outside the app's own feeds (its metrics are marked so).
 */
class AdManager2(
    private val activity: Activity,
    private val external: Boolean,
    private val adConfig: AdConfig = AdConfig(),
    private val placedAdsGetter: () -> TreeMap<Int, AdManager.PendingAd>,
    private val placeAdFunction: (AdManager.PendingAd) -> Unit
) {
    /**
     * The request in flight; while it is set, fetchAds returns at once. doFinally clears it on the
     * main thread when the request succeeds, fails or is disposed, and destroy clears it too.
     */
    private var pendingRequest: Disposable? = null
    /** Ads placed since the feed was last cleared; picks the pacing step. */
    private var adsPlaced = 0
    /** The last visible position at which the last ad was requested. */
    private var lastRequestedAt = -1
    /**
     * Five flags per ad, made on first ask by getFiredQuartileMetrics and kept until
     * clearPlacements; the map is keyed by the Ad's own equality.
     */
    private val firedQuartiles = HashMap<Ad, BooleanArray>()
    /**
     * The placed VAST ad that has a view holder, if any; only the latest such placement is kept.
     */
    private var persistentAd: AdManager.PendingAd? = null

    fun isExternal(): Boolean = external

    /** Adapter position of the last placed ad, -1 when none is placed. */
    fun getLastPlacedAdIndex(): Int = placedAdsGetter().let { if (it.isEmpty()) -1 else it.lastKey() }

    /** How many items must come between two ads in [sectionId] at this point of the feed. */
    fun getMinItemsBeforeAd(sectionId: String?): Int = AdManager.getAdPacing2(sectionId, adsPlaced, true)

    /**
     * Asks for the section's next ad when none is on its way or waiting below the last visible
     * position, the feed has moved on since the last request, and the reader has seen
     * [pageItemCount] items since the last ad: at least the pacing less the ad prep (any number
     * while the ad prep is unset).
     */
    fun fetchAds(
        section: Section,
        sectionId: String,
        widthDp: Int,
        heightDp: Int,
        lastVisiblePosition: Int,
        pageItemCount: Int,
        isLandscape: Boolean,
        floatingViewCoordinator: Any?,
        neighboringUrlsGetter: () -> List<String>,
        brandSafetyKeysGetter: () -> BrandSafetyTargetingKeys?
    ) {
        // Three gates: a request already running, no movement past the last request position, or a
        // placed ad still below the last visible one. With lastRequestedAt 20, a call at position
        // 20 returns and one at 21 may go on; a placed ad at 30 stops calls from positions below
        // 30.
        if (pendingRequest != null || lastVisiblePosition <= lastRequestedAt || getLastPlacedAdIndex() > lastVisiblePosition) {
            return
        }
        // Pacing gate, skipped when adPrep is negative. With pacing 8 and adPrep 3, pageItemCount
        // 4 returns (4 < 5) and 5 goes on, so the request may go out adPrep items before the
        // pacing is reached.
        if (adConfig.adPrep() >= 0 && pageItemCount < getMinItemsBeforeAd(sectionId) - adConfig.adPrep()) {
            return
        }
        // Recorded before the request goes out and never reset on failure, so after a failed
        // request the next one waits until the reader has moved past this position.
        lastRequestedAt = lastVisiblePosition
        // Both getters run here on the caller's thread; the chain below only uses their results.
        val neighboringUrls = neighboringUrlsGetter()
        val brandSafetyKeys = brandSafetyKeysGetter()
        // filterKeys copies, so this is a snapshot of the ads below the fold at request time;
        // placements made while the request runs don't change it.
        val unseen = placedAdsGetter().filterKeys { it > lastVisiblePosition }.values
        log.d("[AD-REQUEST-START] section $sectionId, items $pageItemCount, last visible $lastVisiblePosition")
        // adsPlaced + 1 is the ordinal of the ad being asked for (1 for the first in a freshly
        // cleared feed); pageItemCount goes in a second time only once an ad has been placed.
        pendingRequest = AdNetworkClient.fetchSectionAds(
            sectionId,
            pageItemCount,
            null,
            null,
            null,
            if (adsPlaced > 0) pageItemCount else null,
            null,
            null,
            external,
            // the ad server's "ngl" flag: this is a scrolling feed
            true,
            AdHelper.buildTargetingParams(true, external, adsPlaced + 1, true, AdHelper.findGamAdUnit(section), brandSafetyKeys, null, null),
        )
            .subscribeOn(Schedulers.io())
            .flatMap { flintObject ->
                val ads = flintObject.ads
                // An empty or null list fails the chain: the error handler only logs, doFinally
                // clears pendingRequest, and lastRequestedAt keeps its value.
                if (ads.isNullOrEmpty()) {
                    throw IllegalStateException("No ads in the ad server's answer")
                }
                NativeAdHelper.loadAds(
                    ads, widthDp, heightDp, external, true, true, adConfig.queryConfig, neighboringUrls, section, adsPlaced + 1, brandSafetyKeys
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { pendingRequest = null }
            .subscribe({ pendingAd ->
                // An ad still waiting below the fold keeps its place; the new one is reported as
                // unplaced.
                if (unseen.isNotEmpty() || pendingAd.ad.isNoAd()) {
                    // A no-ad answer is reported SKIPPED even when nothing waits below; a real ad
                    // gets here only when the snapshot held an unseen ad, and is reported
                    // UNPLACED.
                    trackImpression(pendingAd.ad, pendingAd.ad.impression_tracking_urls, if (pendingAd.ad.isNoAd()) AdManager.AdEventType.SKIPPED else AdManager.AdEventType.UNPLACED)
                } else {
                    // Stamps the pacing as it stands when the ad arrives; adsPlaced does not
                    // change here, only the feed's call to onAdPlaced moves it.
                    pendingAd.ad.min_items_before_shown = getMinItemsBeforeAd(sectionId)
                    placeAdFunction(pendingAd)
                }
            }, { error ->
                log.d("[AD-REQUEST-FAIL] ${error.message}")
            })
    }

    /** The feed placed an ad (the count alone; see the other form for the placed ad). */
    fun onAdPlaced() {
        // The next getMinItemsBeforeAd and the next request's ordinal use the new count: after two
        // placements the next request asks for ad 3.
        adsPlaced++
    }

    /** The feed placed [adHolder] in [section]; a persistent video ad is kept for dismissal. */
    fun onAdPlaced(adHolder: AdManager.PendingAd, section: Section, floatingViewCoordinator: Any?) {
        adHolder.ad.sectionId = section.sectionId
        // Any other placement leaves an earlier persistent ad in place.
        if (adHolder.ad.isVast() && adHolder.adViewHolder != null) {
            persistentAd = adHolder
        }
    }

    /** The placed ads whose positions come into view when it grows from [from] to [to]. */
    fun adsToPlace(from: Int, fromInclusive: Boolean, to: Int, toInclusive: Boolean): Map<Int, AdManager.PendingAd> =
        placedAdsGetter().subMap(from, fromInclusive, to, toInclusive)

    /**
     * Placed ads that are not yet seen (below the first visible position and the position of the
     * last request), other than the latest one, once an ad further down is placed: only one ad
     * waits below the fold at a time.
     */
    fun getAdIndicesToRemove(firstVisibleIndex: Int): Set<Int> {
        // The bound is the larger of the first visible index and the last request position. Placed
        // ads at 10, 30 and 45 with first visible 12 and last request 25 leave 30 and 45 ahead.
        val ahead = placedAdsGetter().filterKeys { it > maxOf(firstVisibleIndex, lastRequestedAt) }
        if (ahead.size <= 1) {
            return emptySet()
        }
        // Keeps the furthest ad and returns the rest: for 30 and 45 the result is {30}.
        return ahead.keys.sorted().dropLast(1).toSet()
    }

    /**
     * Drops the placed ads below [lastVisiblePosition], which nobody saw, reporting them unplaced.
     * Returns their positions for the feed to remove.
     */
    fun removeUnseenAds(lastVisiblePosition: Int): Set<Int> {
        // Strictly below: an ad at lastVisiblePosition itself is kept. The feed's map is not
        // changed here; the caller removes the returned positions.
        val unseen = placedAdsGetter().filterKeys { it > lastVisiblePosition }
        unseen.values.forEach { trackImpression(it.ad, it.ad.impression_tracking_urls, AdManager.AdEventType.UNPLACED) }
        return unseen.keys
    }

    /** A fresh load of the feed: pacing, requests and quartiles start over. */
    fun clearPlacements() {
        adsPlaced = 0
        // -1 lets the first fetchAds of the new load pass the position gate at any position from
        // 0.
        lastRequestedAt = -1
        firedQuartiles.clear()
        persistentAd = null
    }

    /**
     * Reports without a view; in this class it reports ads that never reached the screen:
     * unplaced, skipped or dismissed.
     */
    fun trackImpression(ad: Ad, trackingUrls: List<String>?, eventType: AdManager.AdEventType) {
        AdManager.logImpression(ad.impressionValue, eventType, trackingUrls, ad, null)
    }

    /** An event of an ad on screen; an impression also starts its viewability tracking. */
    fun trackAdEvent(ad: Ad, trackingUrls: List<String>?, eventType: AdManager.AdEventType, viewabilityTracker: Any?, adView: View?) {
        AdManager.logImpression(ad.impressionValue, eventType, trackingUrls, ad, adView)
    }

    /** Which video quartiles of [ad] have been reported, kept while the ad is in the feed. */
    fun getFiredQuartileMetrics(ad: Ad): BooleanArray = firedQuartiles.getOrPut(ad) { BooleanArray(5) }

    /** The reader closed the persistent video ad: it stays out of the feed. */
    fun dismissPersistentAd() {
        // Reported SKIPPED without tracking URLs; with no persistent ad nothing is reported.
        persistentAd?.let { trackImpression(it.ad, null, AdManager.AdEventType.SKIPPED) }
        persistentAd = null
    }

    fun destroy() {
        // Disposing also runs the chain's doFinally, which clears pendingRequest as well.
        pendingRequest?.dispose()
        pendingRequest = null
    }

    companion object {
        @JvmField
        val log: FlipLog = AdManager.log

        /** VAST video ads play only where they are switched on and the device decodes them. */
        @JvmStatic
        fun canPlayVastAds(): Boolean = Experiments.isVastEnabled() && VideoAdSupport.isSupported()

        /**
         * Checks device support only; unlike canPlayVastAds there is no experiment switch.
         */
        @JvmStatic
        fun canPlayDfpVideoAds(): Boolean = VideoAdSupport.isSupported()

        /** A persistent video ad left the screen before its impression counted. */
        @JvmStatic
        fun onImpressionNotLogged() {
            log.d("Persistent video ad closed before its impression was logged")
        }
    }
}
