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
