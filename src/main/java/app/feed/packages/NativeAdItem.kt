package app.feed.packages

import flipboard.service.AdManager.PendingAd as AdHolder

/**
 * A view model for a native ad item in the feed
 */
class NativeAdItem(adHolder: AdHolder) : AdItem<AdHolder>(SectionFeedAdapter.Companion.ViewType.AD_CONSTRUCTED_NATIVE, adHolder)
