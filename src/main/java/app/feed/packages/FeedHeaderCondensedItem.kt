package app.feed.packages

import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import app.feed.data.SectionCoverItem
import flipboard.model.FeedItem
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

class FeedHeaderCondensedItem(
    coverItem: SectionCoverItem<FeedItem>,
    val showAuthorFollowButton: Boolean
) : FeedHeaderBase(ViewType.FEED_HEADER_PACKAGE_CONDENSED, coverItem) {

    /**
     * True for any non-null verified type, whatever its value.
     */
    val verified: Boolean = coverItem.payload.verifiedType != null

    val title: String
        get() = item.title

    val description: String?
        get() = item.description

    /** The avatar of the cover's author. */
    val avatarImage: ValidImage?
        get() = item.authorImage

    val authorSectionLink: ValidSectionLink?
        get() = item.authorSectionLink
}
