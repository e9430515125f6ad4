package app.ads2

import Zc.l_2
import Zc.o_2
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdNetworkClient
import gf.q_2

/**
 * Fetches brand-safety keys when the ad has a brandsafety value; otherwise passes the pending ad
 * through unchanged.
 */
class BrandSafetyLoader internal constructor(private val ad: Ad, private val pendingAd: AdManager.PendingAd) : cd.f_2<AdManager.PendingAd, o_2<out AdManager.PendingAd>> {
    public override fun apply(it: AdManager.PendingAd): o_2<out AdManager.PendingAd> {
        val brandsafety = ad.brandsafety
        if (brandsafety != null && !q_2.w0(brandsafety)) {
            // Stores the fetched keys on the pending ad, then emits that pending ad instead of the
            // key result.
            return AdNetworkClient.fetchBrandSafetyKeys(brandsafety)
                    .C { brandSafetyKeys -> pendingAd.brandSafetyKeys = brandSafetyKeys }
                    .a0 { pendingAd }
        }
        return l_2.Z(it)
    }
}
