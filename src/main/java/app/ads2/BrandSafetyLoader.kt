/*
 * Attaches brand-safety keys to a pending ad in an Rx chain, fetching them only when the ad has a
 * non-blank brandsafety value; otherwise the incoming pending ad passes through.
 */
package app.ads2

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdNetworkClient
import kotlin.text.isBlank

class BrandSafetyLoader internal constructor(private val ad: Ad, private val pendingAd: AdManager.PendingAd) : io.reactivex.rxjava3.functions.Function<AdManager.PendingAd, ObservableSource<out AdManager.PendingAd>> {
    public override fun apply(it: AdManager.PendingAd): ObservableSource<out AdManager.PendingAd> {
        val brandsafety = ad.brandsafety
        if (brandsafety != null && !brandsafety.isBlank()) {
            // Each key set the fetch emits is stored on the constructor's pendingAd, which is then
            // emitted in place of the incoming one.
            return AdNetworkClient.fetchBrandSafetyKeys(brandsafety)
                    .doOnNext { brandSafetyKeys -> pendingAd.brandSafetyKeys = brandSafetyKeys }
                    .map { pendingAd }
        }
        return Observable.just(it)
    }
}
