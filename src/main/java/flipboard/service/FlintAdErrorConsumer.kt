package flipboard.service

import io.reactivex.rxjava3.core.ObservableEmitter
import app.ads2.logException
import io.reactivex.rxjava3.functions.Consumer
import flipboard.model.FeedItem
import flipboard.service.PrerollAdManager.logger
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImaVideoAds
import ads.reporting.BrandSafetyTargetingKeys

/**
 * When the Flint ad request fails, falls back to building the IMA ad tag URI
 * without a Flint ad (fetching from GAM) and reports the failure.
 **/
class FlintAdErrorConsumer(private val section: Section,
                           private val item: FeedItem,
                           private val targetingKeys: BrandSafetyTargetingKeys,
                           private val prerollInfo: PrerollInfo,
                           private val emitter: ObservableEmitter<PrerollInfo>) : Consumer<Throwable> {
    /**
     * Also reached when the response has no ads, since the validator throws in that case.
     */
    override fun accept(throwable: Throwable) {

        logger.d("[tryToLoadAd] flint ad query failed, fall back to fetch from GAM", throwable)
        // Fall back to fetching the ad directly from GAM
        val adTagUri = ImaVideoAds.buildPrerollUri(section, item, null, targetingKeys)
        // On success the original reason is kept, so callers cannot tell a fallback tag from a
        // Flint one.
        if (adTagUri != null) {
            logger.d("[tryToLoadAd] fallback IMA ad tag URI created successfully: $adTagUri")
            prerollInfo.adTagUri = adTagUri
            emitter.onNext(prerollInfo)
        } else {
            logger.d("[tryToLoadAd] failed to create fallback IMA ad tag URI")
            emitter.onNext(PrerollInfo(UsageEvent.PrerollReason.failed_to_create_tag))
        }
        // Completion comes before the exception is reported, so the caller gets its result even if
        // reporting is slow.
        emitter.onComplete()

        // Report the original exception
        logException(throwable, "preroll_video_ad_manager: Flint request failed")

    }
}
