package app.feed.packages

import app.ads2.FullBleedChecker
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import app.feed.data.FeedItem2
import app.feed.data.ValidItem
import app.feed.data.GroupFeedItem
import app.feed.data.ImageFeedItem
import app.feed.data.SectionCoverItem
import app.feed.data.SectionItem
import app.feed.data.StatusItem
import app.feed.data.VideoItem
import flipboard.model.CustomizationsRenderHints
import flipboard.model.NglFeedConfig
import flipboard.service.Section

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

/**
 * Builds the row of one feed item of a section's feed. [groupItem] is the group that the item sits
 * in, if any, and [number] its place in a numbered list. [hasMainItem] tells that the cover's main
 * item follows the cover, so the cover gets the condensed header. Items with no row of their own
 * give null.
 */
object PackageItemFactory {
    fun create(
        size: FeedItem2.ItemSize,
        item: FeedItem2<FeedItem>,
        section: Section,
        parentSection: Section?,
        nglFeedConfig: NglFeedConfig?,
        parentWidth: Int,
        parentHeight: Int,
        groupItem: GroupFeedItem<FeedItem>?,
        number: Int?,
        hasMainItem: Boolean
    ): PackageItem? {
        val isInGroup = groupItem != null
        return when (item) {
            is SectionCoverItem -> {
                // The author can be followed from the header of a top-level feed only.
                val showAuthorFollowButton = parentSection == null && !section.isOwnProfile
                if (hasMainItem) {
                    FeedHeaderCondensedItem(item, showAuthorFollowButton)
                } else {
                    FeedHeaderItem(item, showAuthorFollowButton, nglFeedConfig?.hideHeaderBrackets == true)
                }
            }
            is StatusItem -> if (item.style == CustomizationsRenderHints.STYLE_INTRO) {
                IntroItem(item)
            } else {
                StatusPackage(item, item.contentItem, size, number, isInGroup)
            }
            is VideoItem -> FeedItemCardViewModel(item, size, isInGroup)
            is SectionItem -> if (item.isStoryboardSection) StoryboardTileItem(item, isInGroup) else SectionLinkItemRow(item, isInGroup)
            is ImageFeedItem -> ImageItemRow(item, size, isInGroup)
            is ValidItem -> {
                // The largest image decides whether an undefined size becomes a full page.
                val image = item.images.maxByOrNull { it.width * it.height }
                val itemSize = if (image != null) computeImageSize(item, image, size, parentWidth, parentHeight) else size
                PostItemRow(item, itemSize, isInGroup, number)
            }
            is GroupFeedItem -> when {
                item.groupType == "recommendedMagazines" ->
                    RecommendedMagazinesItem(item, item.items.map { RecommendedSectionItem(it) })
                else -> FranchiseCarouselItem(item, item.items)
            }
            else -> null
        }
    }
}
