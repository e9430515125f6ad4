package app.feed.packages

import app.feed.data.FeedItem2
import flipboard.model.FeedItem

/**
 * An entry of a package's carousel of sections (such as a recommended magazine): the feed item
 * that the carousel's card shows.
 */
interface SectionItem {
    val item: FeedItem2<FeedItem>
}
