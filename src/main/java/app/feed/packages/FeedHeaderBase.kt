/*
 * A header row type that exposes its cover item's title, description, author image, author link
 * and verified flag. Subclasses decide whether the follow button shows.
 */
package app.feed.packages

import app.feed.data.SectionCoverItem
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem

/** The header row at the top of a package feed, made from the feed's cover item. */
abstract class FeedHeaderBase(
    viewType: ViewType,
    val item: SectionCoverItem<FeedItem>,
) : PackageItem(viewType, false, true, false) {
    /** Whether the header offers to follow the cover's author. */
    abstract val showAuthorFollowButton: Boolean

    /**
     * The title is always present, while the description, avatar and author link may be null.
     */
    val title: String
        get() = item.title

    val description: String?
        get() = item.description

    /** The avatar of the cover's author. */
    val avatarImage: ValidImage?
        get() = item.authorImage

    val authorSectionLink: ValidSectionLink?
        get() = item.authorSectionLink

    /** Whether the cover's author is a verified account. */
    val isAuthorVerified: Boolean
        get() = item.payload.verifiedType != null
}
