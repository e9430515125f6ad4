/*
 * Wraps one video feed item as a list entry, choosing the small or medium video view type from its
 * size and reading its display fields once at construction.
 */
package app.feed.packages

import app.feed.data.FeedItem2
import app.feed.data.StatusItem
import app.feed.data.VideoItem
import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import app.math.toPlainText
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem

/**
 * Creates a ListItem representing an individual video item
 */
class FeedItemCardViewModel constructor(
    item: VideoItem<FeedItem>,
    size: FeedItem2.ItemSize,
    isInGroup: Boolean
) : ListItem<VideoItem<FeedItem>>(size.toItemType(), item, isInGroup, false) {

    companion object {
        /**
         * Undefined is first replaced by the adapter's default size, so Small maps to
         * ITEM_VIDEO_SMALL and Medium, Large or FullPage map to ITEM_VIDEO_MEDIUM; if the default
         * is itself Undefined, error throws IllegalStateException.
         */
        private fun FeedItem2.ItemSize.toItemType() = when (if (this == FeedItem2.ItemSize.Undefined) SectionFeedAdapter.getDefaultSize() else this) {
            FeedItem2.ItemSize.Small -> ViewType.ITEM_VIDEO_SMALL
            FeedItem2.ItemSize.Medium,
            FeedItem2.ItemSize.Large,
            FeedItem2.ItemSize.FullPage -> ViewType.ITEM_VIDEO_MEDIUM
            else -> error("Undefined size not handled!")
        }
    }

    /**
     * A placeholder image is dropped, so the list is either null or holds exactly one real image.
     */
    val images: List<ValidImage>? = item.image?.takeUnless { it.isPlaceholder }?.let { listOf(it) }
    val text = item.title
    /**
     * Exact, case-sensitive match: only the string "high" sets it, and a null priority gives
     * false.
     */
    val highPriority = "high" == item.priority
    val sectionLink = item.authorSectionLink
    /**
     * Prefers the author section link's title as plain text and falls back to the author name;
     * null when neither is present.
     */
    val linkUrl = sectionLink?.title?.toPlainText() ?: item.authorName?.toPlainText()
    val sourceItem: StatusItem<FeedItem>? = item.sourceItem
    val hasRedBolt = item.hasRedBolt
    /** Whether the item names whoever posted it (an author or a source section). */
    val hasAttribution = item.authorName != null || item.authorSectionLink != null
}
