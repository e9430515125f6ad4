package app.feed.packages

import app.feed.data.FeedItem2
import flipboard.model.FeedItem

/** A row that shows several feed items (a carousel). Each row gives one of the two lists. */
interface ItemListPackage {
    fun getItems(): List<FeedItem2<FeedItem>> = sectionLinkItems.filterNotNull()

    /** The items in their slots; a slot may be empty. */
    val sectionLinkItems: List<FeedItem2<FeedItem>?>
        get() = getItems()
}
