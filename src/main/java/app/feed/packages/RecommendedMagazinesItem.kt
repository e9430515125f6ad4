/*
 * Package item for a recommended-magazines card, holding the franchise group item and its magazine
 * entries, which MagazineRecCarouselViewHolder reads.
 */
package app.feed.packages

import app.feed.data.GroupFeedItem
import flipboard.model.FeedItem

class RecommendedMagazinesItem(
    val franchiseItem: GroupFeedItem<FeedItem>,
    val sectionItems: List<RecommendedSectionItem>
) : PackageItem(
    viewType = SectionFeedAdapter.Companion.ViewType.RECOMMENDED_MAGAZINES_CARD,
    includePackageChild = true,
    isAuxiliaryItem = true,
    affectsDecorations = true
)
