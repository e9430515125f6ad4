/*
 * Turns a fetched feed stream into a promoted-storyboard ad: the first section item is filled with
 * sponsorship fields from the storyboard source and the native custom-format ad, set as the
 * pending ad's item, and delivered through the emitter subject. A section id triggers a companion
 * placeholder load that must succeed before the ad is emitted. A missing storyboard or a failed
 * companion load ends the subject with an error.
 */
package app.ads2

import android.util.Log
import app.ads.StoryboardAdSource
import app.math.RxUtils
import app.rx.ApiSubscriber
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.service.AdManager
import flipboard.util.FlipLog

/**
 * dfpNativeAd is non-nullable here; accept reads the presentedBy text from it directly.
 */
class StoryboardAdConsumer internal constructor(private val pendingAd: AdManager.PendingAd, private val lineItemId: String, private val creativeId: String, private val storyboardAd: StoryboardAdSource, private val emitter: io.reactivex.rxjava3.subjects.Subject<AdManager.PendingAd>, private val width: Int, private val height: Int, private val dfpNativeAd: NativeCustomFormatAd) : io.reactivex.rxjava3.functions.Consumer<FeedItemStream> {
    public override fun accept(feedItemStream: FeedItemStream) {
        var storyboard: FeedItem? = null
        val stream = feedItemStream.stream
        if (stream != null) {
            for (feedItem in stream) {
                if (feedItem?.isSection == true) {
                    storyboard = feedItem
                    break
                }
            }
        }
        if (storyboard != null) {
            val ad = pendingAd.ad

            storyboard.dfpNativeCustomTemplateAd = dfpNativeAd

            storyboard.sponsoredBy = storyboardAd.sponsoredBy()
            // Empty or whitespace-only text is stored as null, as is a missing asset.
            storyboard.presentedBy = dfpNativeAd.getText("Presentedby")?.toString()?.takeIf { it.isNotBlank() }
            storyboard.sponsorUrl = storyboardAd.sponsorUrl()
            storyboard.sponsoredItemLogoImageUrlDarkMode = storyboardAd.logoDarkMode()?.uri
            storyboard.sponsoredItemLogoImageUrlLightMode = storyboardAd.logoLightMode()?.uri
            // Only the exact string "1" counts as true; null, "0" or "true" give false.
            storyboard.isSponsoredByBrand = storyboardAd.sponsoredByBrand() == "1"
            storyboard.sponsoredUrlClickout = storyboardAd.sponsoredUrlClickout()

            ad.item = storyboard
            pendingAd.apply {
                ad.lineItemId = lineItemId
                ad.creativeId = creativeId
            }

            NativeAdHelper.prepareAdItems(pendingAd)

            val sectionId = storyboardAd.sectionId()
            // Without a section id the ad is emitted and the subject completed immediately.
            if (sectionId == null) {
                emitter.onNext(pendingAd)
                emitter.onComplete()
                return
            }
            // sectionId is passed as-is here, without toString; subscribe starts the load and the
            // callbacks deliver the outcome.
            RxUtils.toSingle(NativeAdHelper.createPlaceholderAdObservable(null, sectionId, width, height))
                    .doOnSuccess { dfp_companion_ad ->
                        pendingAd.ad.dfp_companion_ad = dfp_companion_ad
                        emitter.onNext(pendingAd)
                        emitter.onComplete()
                    }
                    .doOnError { t ->
                        val log = AdManager.log
                        if (log.isEnabled()) {
                            // Default log uses FlipLog.tag; any other appends ": " and its name.
                            Log.d(if (log == FlipLog.defaultLog) FlipLog.tag else FlipLog.tag + ": " + log.name,
                                    "promoted storyboard FSA failed to load, dropping promoted storyboard")
                        }
                        emitter.onError(t)
                    }
                    .toObservable().subscribe(ApiSubscriber())
        } else {
            emitter.onError(IllegalStateException("no storyboard is returned"));
        }
    }
}
