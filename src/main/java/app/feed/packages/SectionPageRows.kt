package app.feed.packages

import flipboard.model.FeedItem
import flipboard.service.AdManager

/** A row of the section page that shows an ad. */
typealias PackageAdItem<T> = AdItem<T>

/** A row of the section page that shows one article (or other single item). */
typealias PackageArticleItem = ListItem<*>

/** A row of the section page that shows a group of items. */
typealias PackageGroupItem = MultiItemPackage

/** The loaded ad this row shows; null for rows built from something else. */
fun AdItem<*>.adHolder(): AdManager.PendingAd? = data as? AdManager.PendingAd

/** How many feed items past the required spacing the ad was placed (0 right at the minimum). */
fun AdItem<*>.drift(): Int = getCollapsePercent()

/** The number of feed items these rows show, as the ad pacing counts them. */
fun List<PackageItem>.pageCount(): Int = sumOf { it.itemCount() }

/**
 * The feed items these rows show: a package gives its items, an ad storyboard the item it refers
 * to, other rows (headers, ads, spacers) none.
 */
fun List<PackageItem>.toFeedItems(): List<FeedItem> = flatMap { row ->
    when (row) {
        is MultiItemPackage -> row.getItems().map { it.payload }
        is ListItem<*> -> listOf(row.item.payload)
        is AdStoryboardItem -> listOf(row.referredItem)
        else -> emptyList()
    }
}
