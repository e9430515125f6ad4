/*
 * Turns one ad into an observable that loads it. The limit-ad-tracking value arrives as the
 * function input. apply writes the slot position onto the main and second ad, builds DFP sizes and
 * targeting parameters, then picks a load path from the ad type and item flags: MRAID, native, DFP
 * redirect (optionally after an Amazon TAM request) or a basic ad. Whatever the path, its result
 * is flat-mapped through BrandSafetyLoader with the same PendingAd. Cases it can't handle come
 * back as an error observable rather than being thrown.
 */
package app.ads2

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import ads.reporting.AdHelper
import ads.reporting.BrandSafetyTargetingKeys
import app.ads.AdQueryConfig
import app.rx.Optional2
import android.util.Log
import app.math.RxUtils
import io.reactivex.rxjava3.functions.Function
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.abtest.Experiments
import flipboard.service.Section
import flipboard.util.FlipLog

/**
 * Rx function that builds the load observable for an [Ad] based on its type and wraps
 * the result in an [AdManager.PendingAd].
 */
internal class AdLoadFunction(
    private val adValue: Ad,
    private val adPosition: Int,
    private val secondAd: Ad?,
    private val section: Section?,
    private val containerWidth: Int,
    private val containerHeight: Int,
    private val dfpSizeProvider: AdQueryConfig,
    private val isFirstSlot: Boolean,
    private val isStartupSlot: Boolean,
    private val isVideoSlot: Boolean,
    private val targetingKeys: BrandSafetyTargetingKeys?,
    private val keywordList: List<String>,
    private val useDfpUnit: Boolean,
    private val forceDfpSize: Boolean,
) : Function<Optional2<String>, ObservableSource<out AdManager.PendingAd>> {

    /**
     * The Optional2 input is unwrapped with get() only for building the targeting parameters.
     */
    override fun apply(isLimitAdTrackingEnabled: Optional2<String>): ObservableSource<out AdManager.PendingAd> {
        val log = AdManager.log
        if (log.isEnabled()) {
            // The tag is the bare base tag for the default logger; otherwise it is "base: name".
            Log.d(if (log === FlipLog.DEFAULT) FlipLog.baseTag() else FlipLog.baseTag() + ": " + log.name(),
                "Ad position: $adPosition, ad type: ${adValue.ad_type}, ad item type: ${adValue.item?.type} ")
        }
        // The positions are written onto the Ad objects themselves, so anything else holding these
        // objects sees the change.
        adValue.position = adPosition
        secondAd?.position = adPosition
        val pendingAd = AdManager.PendingAd(adValue)
        // With no section no unit is looked up, so the DFP redirect branch then needs the item's
        // own dfp_unit_id.
        val unit = if (section != null) AdHelper.getAdUnit(section) else null

        // Prepare dfp sizes
        val resolvedDfpAdSizes = NativeAdHelper.prepareDfpAdSizes(containerWidth, containerHeight, dfpSizeProvider, isFirstSlot)
        // Prepare custom params for dfp
        val customParams = AdHelper.buildAdTargetingParams(isStartupSlot, isFirstSlot, adPosition, isVideoSlot, unit, targetingKeys, secondAd, isLimitAdTrackingEnabled.get())
        // Whether a vast second ad may still be used
        val adjusted = Experiments.isVastEnabled()
                && VideoAdSupport.isSupported()
                && isVideoSlot


        // The second ad's flcpm counts only if it is set and the ad is either not VAST or VAST is
        // allowed here. For example, a VAST second ad in a non-video slot gives false, so
        // prepareDfpAd receives null for it.
        val isFlcpmForSecondAd = secondAd?.flcpm != null && (!secondAd.isVast || adjusted)
        // Create a loading observable based on main ad type
        val adType = adValue.ad_type
        // Branches are tested in order and the first match wins, so MRAID and native checks come
        // before the generic validity check.
        val adFormatObs: Observable<AdManager.PendingAd> = when {

            adType == "standard" && adValue.item.isMraidAdx ->
                NativeAdHelper.prepareMraidAd(pendingAd, section, isFirstSlot, keywordList, resolvedDfpAdSizes, customParams)

            adType == "native" && adValue.item.isNativeAdx ->
                NativeAdHelper.prepareNativeAd(pendingAd, section, isFirstSlot, containerWidth, containerHeight, keywordList, null, customParams, false, null)

            (adType == "native") && (adValue.item?.isDfpRedirect == true) && ((unit != null) || (adValue.item?.dfp_unit_id != null)) -> {
                // The section's unit id replaces the item's own DFP unit id before any request is
                // built.
                if (useDfpUnit && unit != null) {
                    pendingAd.ad.item.dfp_unit_id = unit.unit_id
                }
                // This runs after the possible override, so it checks the unit id that will
                // actually be used.
                val isOriginalAdUnit = AdHelper.isGamAdUnit(pendingAd.ad.item.dfp_unit_id)

                // Request Amazon TAM targeting first when a 300x250 size is among the requested sizes
                if (forceDfpSize && !isOriginalAdUnit
                        && resolvedDfpAdSizes.firstOrNull { it.width == 300 && it.height == 250 } != null) {
                    // The start time goes to TamTargetingLoader together with the full request
                    // state it needs to build the DFP request itself.
                    val tStart = System.currentTimeMillis()
                    RxUtils.applySchedulers(NativeAdHelper.requestTamTargeting())
                            .flatMap(TamTargetingLoader(adValue, tStart, pendingAd, section, isFirstSlot, containerWidth, containerHeight, keywordList, resolvedDfpAdSizes, customParams, dfpSizeProvider, isFlcpmForSecondAd, secondAd, useDfpUnit))
                } else {
                    // This is the direct DFP path: the size is not forced, the unit is a GAM unit,
                    // or no 300x250 size is requested.
                    NativeAdHelper.prepareDfpAd(pendingAd, section, isFirstSlot, containerWidth, containerHeight,
                            keywordList, resolvedDfpAdSizes, customParams,
                            dfpSizeProvider.allowPromotedContent(), if (isFlcpmForSecondAd) secondAd else null, useDfpUnit)
                }
            }

            adValue.isValid && !adValue.isThirdPartyNetworkAd -> {
                // A VAST ad outside a video slot fails the stream instead of loading.
                if (adValue.isVast && !isVideoSlot) {
                    Observable.error(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                } else {
                    // prepareBasicAd works on pendingAd in place; the ad is then emitted at once
                    // with no network step.
                    NativeAdHelper.prepareBasicAd(pendingAd)
                    Observable.just(pendingAd)
                }
            }


            else -> Observable.error(IllegalArgumentException("Unknown ad type: ${adValue.ad_type}"))

        }

        return adFormatObs.flatMap(BrandSafetyLoader(adValue, pendingAd))
    }
}
