package app.feed.packages

import app.feed.data.SectionCoverItem
import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem

/** The header row at the top of a package feed, made from the feed's cover item. */
abstract class FeedHeaderBase(
    viewType: ViewType,
    val item: SectionCoverItem<FeedItem>,
) : PackageItem(viewType, false, true, false)
