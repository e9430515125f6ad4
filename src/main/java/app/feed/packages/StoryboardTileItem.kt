package app.feed.packages

import com.flipboard.data.models.ValidImage
import app.ads2.buildTopicHeader
import flipboard.model.FeedItem
import flipboard.model.Image
import app.feed.data.SectionItem

/**
 * Wraps a feed SectionItem as a storyboard list entry and works out the title, author, cover image
 * and tile image once at construction.
 */
class StoryboardTileItem(item: SectionItem<FeedItem>, isInGroup: Boolean) : ListItem<SectionItem<FeedItem>>(SectionFeedAdapter.Companion.ViewType.ITEM_SECTION_STORYBOARD, item, isInGroup, false) {
    private val image: ValidImage? = item.image
    /**
     * Uses the item this one refers to when there is one, otherwise the item itself.
     */
    val feedItem: FeedItem = item.legacyItem.refersTo ?: item.legacyItem
    private val title: CharSequence?
    val tileImage: Image?

    private val author: String?
    private val coverImage: ValidImage?

    init {
        // Only items whose feed type is "topic" get their title passed through buildTopicHeader.
        this.title = if (item.feedType == "topic") buildTopicHeader(item.title) else item.title
        this.author = item.authorName
        this.coverImage = item.authorImage
        this.tileImage = item.legacyItem.section?.tileImage

    }

    /** Whether the tile's item sits in a group of the feed; it is opened as such. */
    val isAttributed: Boolean
        get() = isNested
}
