package app.feed.packages

import app.feed.data.FeedItem2
import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem

/**
 * A row that shows one feed item; an ad may be placed next to it. [isNested] when the item sits inside a group of the feed;
 * [isFirst] and [isLast] tell its place in that group, set as the rows are laid out.
 */
abstract class ListItem<out T : FeedItem2<FeedItem>>(
    viewType: ViewType,
    val item: T,
    val isNested: Boolean,
    override val isCollapsible: Boolean = false,
) : PackageItem(viewType), Collapsible, AdItemMarker {
    var isFirst: Boolean = false
    var isLast: Boolean = false

    private var selected = false

    override var isInAdInsertionRange = false

    override fun isSelected() = selected

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }
}
