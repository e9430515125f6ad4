package app.feed.packages

import app.ads2.FullBleedChecker
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import app.feed.data.FeedItem2
import app.feed.data.ValidItem

/**
 * Extensions for reading package items.
 */

val Collection<PackageItem>.totalItemCount: Int
    get() = sumBy { it.itemCount }

/**
 * Only item lists and single list items count toward totals; every other package type, including
 * headers and carousels, counts as zero.
 */
val PackageItem.itemCount: Int
    get() = when (this) {
        is ItemListPackage -> getItems().size
        is ListItem<*> -> 1
        else -> 0
    }

/**
 * maxItems limits only item lists; a single list item always runs once, and a storyboard ad runs
 * once only if its referred item converts to a valid item.
 */
inline fun PackageItem.forEachItem(maxItems: Int, action: (ValidItem<FeedItem>) -> Unit) {
    when (this) {
        is ItemListPackage -> getItems().take(maxItems).filterIsInstance<ValidItem<FeedItem>>().forEach(action)
        is ListItem<*> -> (item as? ValidItem<FeedItem>)?.let(action)
        is AdStoryboardItem -> (referredItem.toValidItem() as? ValidItem<FeedItem>)?.let(action)
        else -> {}
    }
}

private fun computeImageSize(
    item: ValidItem<FeedItem>,
    image: ValidImage,
    size: FeedItem2.ItemSize,
    parentWidth: Int,
    parentHeight: Int
): FeedItem2.ItemSize {
    return when (size) {
        // Only an undefined size is resolved here; any size already set is returned unchanged.
        FeedItem2.ItemSize.Undefined -> {
            // Full-bleed items take the whole page, the rest fall back to the adapter's default size
            if (FullBleedChecker.isFullBleed(item, image, parentWidth, parentHeight)) {
                FeedItem2.ItemSize.FullPage
            } else {
                SectionFeedAdapter.getDefaultSize()
            }
        }
        else -> size
    }
}

/**
 * Unlike itemCount, this also includes header items and carousel section links, so its size can
 * exceed totalItemCount.
 */
val Collection<PackageItem>.flattenFeedItems: List<FeedItem>
    get() = flatMap { packageItem ->
        when (packageItem) {
            is ItemListPackage -> packageItem.getItems()
            is ListItem<*> -> listOf(packageItem.item)
            is FeedHeaderBase -> listOf(packageItem.item)
            is FranchiseCarouselItem -> packageItem.getItems()
            else -> emptyList()
        }
    }.map { it.payload }
