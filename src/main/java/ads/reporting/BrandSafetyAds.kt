/*
 * Small ad extensions: a brand-safety test on an Ad, and teardown of the native ad objects that a
 * pending ad holds.
 */
package ads.reporting

import flipboard.model.Ad
import flipboard.service.AdManager

/**
 * Whether the ad was served for brand-safety targeting: the ad server names the brand-safety
 * service to fetch its keys from (see the brand-safety loader).
 */
fun Ad.isBrandSafetyAd(): Boolean = !brandsafety.isNullOrBlank()

/**
 * Releases the Google native ad objects that a loaded ad (and its companion ad) hold, once its
 * row leaves the feed.
 */
fun destroyNativeAds(pendingAd: AdManager.PendingAd) {
    pendingAd.ad.item?.dfpUnifiedNativeAd?.destroy()
    // A companion is itself a pending ad, so the call recurses through the chain. A missing item
    // or native ad at any level is skipped.
    pendingAd.ad.dfp_companion_ad?.let { destroyNativeAds(it) }
}
