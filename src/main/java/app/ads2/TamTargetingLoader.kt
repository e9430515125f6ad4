/*
 * Resumes a native ad load once TAM targeting values arrive: it adds the wait to the ad's loading
 * time, then starts the DFP native load with the merged targeting.
 */
package app.ads2

import kotlin.collections.plus
import io.reactivex.rxjava3.core.ObservableSource
import app.ads.AdQueryConfig
import flipboard.model.Ad
import flipboard.model.DfpAdSize
import flipboard.service.AdManager
import flipboard.service.Section

class TamTargetingLoader internal constructor(private val ad: Ad, private val adLoadStartTime: Long, private val pendingAd: AdManager.PendingAd, private val fsaHeader: Section?, private val forceRefresh: Boolean, private val adWidth: Int, private val adHeight: Int, private val keywords: List<String>, private val adSizes: List<DfpAdSize>, private val customTargeting: Map<String, Any>, private val adViewSettings: AdQueryConfig, private val useFallbackAd: Boolean, private val fallbackAd: Ad?, private val allowFallback: Boolean) : io.reactivex.rxjava3.functions.Function<Map<String, Any>, ObservableSource<out AdManager.PendingAd>> {
    public override fun apply(tamCustomTargetingKeyValues: Map<String, Any>): ObservableSource<out AdManager.PendingAd> {
        // Adds milliseconds elapsed since adLoadStartTime to the time already recorded; starting
        // at 1000 and running at 1250 adds 250.
        ad.loadingTime += (System.currentTimeMillis() - adLoadStartTime)
        // On duplicate keys the customTargeting value wins, since Map plus keeps the right-hand
        // entry; the fallback ad is passed only when useFallbackAd is set.
        return NativeAdHelper.loadDfpNativeAd(pendingAd, fsaHeader, forceRefresh, adWidth, adHeight, keywords, adSizes, tamCustomTargetingKeyValues + customTargeting, adViewSettings.allowPromotedContent(), if (useFallbackAd) fallbackAd else null, allowFallback)
    }
}
