/*
 * Wraps a list of feed items as one home carousel package. The list is kept as given for getItems
 * and item, while sortedItems holds display models reordered by image area at construction. The
 * selection and ad-range flags are plain mutable state that callers set.
 */
package app.feed.packages

import app.feed.data.AlbumItem
import app.feed.data.AudioItem
import app.feed.data.FeedItem2
import app.feed.data.GroupFeedItem
import app.feed.data.ImageFeedItem
import app.feed.data.SectionItem
import app.feed.data.StatusItem
import app.feed.data.ValidItem
import app.feed.data.VideoItem
import flipboard.model.FeedItem

class CarouselPackage(private val items: List<FeedItem2<FeedItem>>) :
    PackageItem(SectionFeedAdapter.Companion.ViewType.ITEM_HOME_CAROUSEL_COVER, true, false, false, null),
    AdItemMarker,
    ItemListPackage,
    SelectableItem {

    /**
     * Computed once at construction. sortedWith is stable, so items with equal area, including all
     * items without an image (area 0), keep their original relative order.
     */
    val sortedItems = items.map { FeedItemDisplayModel(it) }.sortedWith(ImageAreaComparator())

    private var selected = false

    override var isInAdInsertionRange = false

    /** The group of the feed that the carousel shows, when it is made from one. */
    var group: GroupFeedItem<FeedItem>? = null
        private set

    /**
     * Only this constructor sets group; the primary constructor leaves it null.
     */
    constructor(group: GroupFeedItem<FeedItem>, items: List<FeedItem2<FeedItem>>) : this(items) {
        this.group = group
    }

    /** The carousel's first item, which stands for the row in the feed. */
    val item: FeedItem2<FeedItem>
        get() = items.first()

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    override fun isSelected() = selected

    override fun getItems(): List<FeedItem2<FeedItem>> = items

    // Orders items by image area, largest first.
    class ImageAreaComparator : kotlin.Comparator<Any> {
        /**
         * The arguments are read swapped (o2 gives the first area), which makes the sort
         * descending. For example, o1 at 100x50 = 5000 and o2 at 200x10 = 2000 give
         * 2000.compareTo(5000) < 0, so o1 comes first. Both arguments must be FeedItemDisplayModel
         * or the cast throws ClassCastException.
         */
        override fun compare(o1: Any, o2: Any): Int {
            val image1 = (o2 as FeedItemDisplayModel).image
            val area1 = image1?.width?.times(image1.height) ?: 0

            val image2 = (o1 as FeedItemDisplayModel).image
            val area2 = image2?.width?.times(image2.height) ?: 0

            return area1.compareTo(area2)
        }
    }

    companion object {
        /**
         * True only for the seven listed item kinds; any other FeedItem2 subtype is rejected.
         */
        fun isCoverEligible(item: FeedItem2<FeedItem>): Boolean {
            return item is ValidItem ||
                item is AudioItem ||
                item is VideoItem ||
                item is AlbumItem ||
                item is ImageFeedItem ||
                item is StatusItem ||
                item is SectionItem
        }
    }
}
