/*
 * Carousel package item pairing a franchise group item with its link items; title and text are
 * read from the franchise payload's customizations and are null when any level is missing.
 */
package app.feed.packages

import app.feed.data.FeedItem2
import app.feed.data.GroupFeedItem
import flipboard.model.FeedItem

class FranchiseCarouselItem(
    val franchiseItem: GroupFeedItem<FeedItem>,
    items: List<FeedItem2<FeedItem>?>
) : PackageItem(
    viewType = SectionFeedAdapter.Companion.ViewType.FRANCHISE_CAROUSEL,
    includePackageChild = false,
    isAuxiliaryItem = true,
    affectsDecorations = true
), ItemListPackage {

    /**
     * Throws if the payload is not a FeedItem.
     */
    val title = (franchiseItem.payload as FeedItem).customizer?.customizations?.title
    val text = (franchiseItem.payload as FeedItem).customizer?.customizations?.text
    override val sectionLinkItems: List<FeedItem2<FeedItem>?> = items
}
