/*
 * Feed rows for articles, pictures and section links. Each picks its view type from the item size,
 * after an undefined size has been swapped for the feed's default.
 */
package app.feed.packages

import app.feed.data.FeedItem2.ItemSize
import app.feed.data.ImageFeedItem
import app.feed.data.SectionItem
import app.feed.data.ValidItem
import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem

/** The size a row is drawn at: an undefined size takes the feed's default. */
private fun ItemSize.resolved(): ItemSize = if (this == ItemSize.Undefined) SectionFeedAdapter.getDefaultSize() else this

/**
 * A row that shows an article at [size]; [number] is its place in a numbered list (shown before
 * its title), null when the list is not numbered.
 */
class PostItemRow(
    item: ValidItem<FeedItem>,
    val size: ItemSize,
    isNested: Boolean,
    val number: Int?
) : ListItem<ValidItem<FeedItem>>(
    when (size.resolved()) {
        /**
         * Small, Medium and FullPage get their own views; every other resolved size, Large
         * included, falls back to the large article view. For example, an Undefined size whose
         * default is Medium becomes ITEM_POST_MEDIUM.
         */
        ItemSize.Small -> ViewType.ITEM_POST_SMALL
        ItemSize.Medium -> ViewType.ITEM_POST_MEDIUM
        ItemSize.FullPage -> ViewType.ITEM_POST_FULL_PAGE
        else -> ViewType.ITEM_POST_LARGE
    },
    item,
    isNested
)

/** A row that shows a picture; a full-page one fills the page. */
class ImageItemRow(
    item: ImageFeedItem<FeedItem>,
    size: ItemSize,
    isNested: Boolean
) : ListItem<ImageFeedItem<FeedItem>>(
    if (size.resolved() == ItemSize.FullPage) ViewType.ITEM_IMAGE_FULL_PAGE else ViewType.ITEM_IMAGE,
    item,
    isNested
)

/** A row that shows a link to another section (a button that opens it). */
class SectionLinkItemRow(
    item: SectionItem<FeedItem>,
    isNested: Boolean
) : ListItem<SectionItem<FeedItem>>(ViewType.ITEM_SECTION, item, isNested)

