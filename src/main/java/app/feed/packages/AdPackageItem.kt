package app.feed.packages

import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import flipboard.service.AdManager

/**
 * An ad row that shows the loaded ad's own view ([AdManager.PendingAd.adView]) as it is.
 */
open class AdPackageItem(
    viewType: ViewType,
    val pendingAd: AdManager.PendingAd
) : AdItem<AdManager.PendingAd>(viewType, pendingAd)

/**
 * An MRAID (display) ad row, the kind that brand-safety targeting serves; a full-bleed MRAID ad
 * takes the whole page.
 */
class BrandSafetyAdItem(adHolder: AdManager.PendingAd) : AdPackageItem(
    if (adHolder.ad.item?.isMraidFullBleed() == true) ViewType.AD_MRAID_FULL_PAGE else ViewType.AD_MRAID,
    adHolder
)

/** A VAST video ad row whose player view is loaded and can play here. */
class VastAdItem(adHolder: AdManager.PendingAd) : AdPackageItem(ViewType.AD_VAST, adHolder)

/**
 * A VAST ad that cannot play here (no player view, or video ads are off): it is shown as a
 * constructed native ad from its item.
 */
class VastAdItem2(adHolder: AdManager.PendingAd) : AdItem<AdManager.PendingAd>(ViewType.AD_CONSTRUCTED_NATIVE, adHolder)

/** A native ad row built by the app from the ad's item (image, title, sponsor). */
class NativeAdItemMagazine(adHolder: AdManager.PendingAd) : AdItem<AdManager.PendingAd>(ViewType.AD_CONSTRUCTED_NATIVE, adHolder)
