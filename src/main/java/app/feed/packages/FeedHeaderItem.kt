/*
 * Full package feed header for a cover item, holding whether to show the author follow button and
 * whether to hide brackets.
 */
package app.feed.packages

import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import app.feed.data.SectionCoverItem
import flipboard.model.FeedItem

class FeedHeaderItem(
    coverItem: SectionCoverItem<FeedItem>,
    override val showAuthorFollowButton: Boolean,
    val hideBrackets: Boolean
) : FeedHeaderBase(ViewType.FEED_HEADER_PACKAGE, coverItem)
