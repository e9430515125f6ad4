/*
 * Acts as the success step of a preroll fetch. Given the first Flint ad, it asks ImaVideoAds for
 * an ad tag URI, pushes exactly one PrerollInfo to the emitter and then completes it.
 */
package flipboard.service

import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.PrerollAdManager.logger
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImaVideoAds
import ads.reporting.BrandSafetyTargetingKeys

/**
 * Builds the IMA ad tag URI for the received Flint ad and emits the resulting preroll info.
 **/
class FlintAdSuccessConsumer(private val section: Section,
                             private val item: FeedItem,
                             private val targetingKeys: BrandSafetyTargetingKeys,
                             private val prerollInfo: PrerollInfo,
                             private val emitter: ObservableEmitter<PrerollInfo>
) : Consumer<Ad> {
    override fun accept(flintAd: Ad) {

        logger.d("[tryToLoadAd] received a flint ad -- type: ${flintAd.ad_type}, subtype: ${flintAd.sub_type}")
        val adTagUri = ImaVideoAds.buildPrerollUri(section, item, flintAd, targetingKeys)
        if (adTagUri != null) {
            logger.d("[tryToLoadAd] IMA ad tag URI created successfully: $adTagUri")
            // Mutates the shared PrerollInfo, so its reason (first_video or show_ad) is kept and
            // only the URI is filled in.
            prerollInfo.adTagUri = adTagUri
            emitter.onNext(prerollInfo)
        } else {
            logger.d("[tryToLoadAd] failed to create IMA ad tag URI")
            // A null URI replaces the shared info with a fresh failed_to_create_tag one, dropping
            // the original reason.
            emitter.onNext(PrerollInfo(UsageEvent.PrerollReason.failed_to_create_tag))
        }
        emitter.onComplete()
    }
}
