package app.feed.data

import com.flipboard.data.models.ValidSectionLink

/**
 * Base of every feed item; each shared property reads through to core, so subclasses override core
 * rather than each getter.
 */
open class FeedItem2<T>(
    /**
     * The item type value that represents this FeedItem2
     */
    val type: String,
    /**
     * Fields that are shared across many feed item types. See [FeedItemCore] for more details
     */
    open val core: FeedItemCore<T>,
) {
    open val captionItem: StatusItem<T>?
        get() = core.captionItem
    open val contentQuality: String?
        get() = core.contentQuality
    open val dateCreated: Long?
        get() = core.dateCreated
    open val displaySize: ItemSize
        get() = core.displaySize ?: ItemSize.Undefined
    open val hasPaywall: Boolean
        get() = core.hasPaywall
    open val id: String?
        get() = core.id
    open val legacyItem: T
        get() = core.legacyItem
    open val moreStoriesSectionLink: ValidSectionLink?
        get() = core.moreStoriesSectionLink
    open val positionInFeed: Int?
        get() = core.positionInFeed
    open val service: String?
        get() = core.service
    open val sourceDomain: String?
        get() = core.sourceDomain
    open val inGroup: Boolean
        get() = core.inGroup

    /** The server item that this one was made from. */
    val payload: T
        get() = legacyItem

    /** The item's id, under which its section finds it. */
    val label: String?
        get() = id

    /**
     * The section of the item's source, for item types that name one; by default the section
     * with more stories from it.
     */
    open val sourceLink: ValidSectionLink?
        get() = moreStoriesSectionLink

    /** The item's place in its section's list of items (how many come before it). */
    val count: Int?
        get() = positionInFeed

    /** The size the server asked the item to be shown at; null when it named none. */
    val imageSize: ItemSize?
        get() = core.displaySize?.takeUnless { it == ItemSize.Undefined }

    /** The item's content quality under the name the tiles read: "high" marks a priority item. */
    val priority: String?
        get() = contentQuality

    /** Whether the tile shows the red bolt of a high-quality (priority) item. */
    val hasRedBolt: Boolean
        get() = contentQuality == "high"

    /** The status that the item was posted with, if any (its caption). */
    val sourceItem: StatusItem<T>?
        get() = captionItem

    /** The name of whoever the item is by, for item types that have an author. */
    open val displayName: String?
        get() = (this as? Authored)?.authorName

    /**
     * Undefined lets a size be carried when none of the named sizes applies.
     */
    enum class ItemSize {
        Small,
        Medium,
        Large,
        FullPage,
        Undefined
    }

    companion object
}
