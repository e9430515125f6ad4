package app.feed.packages

import app.feed.data.FeedItem2
import flipboard.model.FeedItem

/** A row that shows several feed items (a carousel). Each row gives one of the two lists. */
interface ItemListPackage {
    fun getItems(): List<FeedItem2<FeedItem>> = sectionLinkItems.filterNotNull()

    /** The items in their slots; a slot may be empty. */
    val sectionLinkItems: List<FeedItem2<FeedItem>?>
        get() = getItems()

    companion object {
        /** Whether [item] can be one of the items of a row of several (a carousel cover). */
        fun canInclude(item: FeedItem2<FeedItem>): Boolean = CarouselPackage.isCoverEligible(item)

        /** The row that shows [items] together: the carousel cover of the home carousel. */
        operator fun invoke(items: List<FeedItem2<FeedItem>>): CarouselPackage = CarouselPackage(items)
    }
}
