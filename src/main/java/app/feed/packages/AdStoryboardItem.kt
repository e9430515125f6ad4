/*
 * Wraps a pending ad as a native storyboard feed item, exposing the item it refers to (or the ad
 * item itself) and its section's tile image.
 */
package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdManager

class AdStoryboardItem(adHolder: AdManager.PendingAd) : AdItem<AdManager.PendingAd>(
    SectionFeedAdapter.Companion.ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD,
    adHolder
) {
    val referredItem: FeedItem = adHolder.ad.item.refersTo ?: adHolder.ad.item
    val tileImage: Image? = adHolder.ad.item.section?.tileImage
}
