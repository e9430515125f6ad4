/*
 * Condensed package feed header for a cover item; verified is true whenever the cover payload
 * carries any verifiedType value.
 */
package app.feed.packages

import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import app.feed.data.SectionCoverItem
import flipboard.model.FeedItem

class FeedHeaderCondensedItem(
    coverItem: SectionCoverItem<FeedItem>,
    override val showAuthorFollowButton: Boolean
) : FeedHeaderBase(ViewType.FEED_HEADER_PACKAGE_CONDENSED, coverItem) {

    val verified: Boolean = coverItem.payload.verifiedType != null

}
