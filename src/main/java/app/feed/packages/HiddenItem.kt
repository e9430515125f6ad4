/*
 * Placeholder for a hidden feed item that copies its first, last, nested and collapsible flags,
 * holds a message resource and keeps a selection flag set through setSelected.
 */
package app.feed.packages

import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import app.feed.data.FeedItem2
import flipboard.model.FeedItem

// Shown in place of a hidden item, with a message.
class HiddenItem(
    val originalItem: ListItem<FeedItem2<FeedItem>>,
    val messageResId: Int) : PackageItem(ViewType.HIDDEN_ITEM, originalItem.isFirst, originalItem.isLast, originalItem.isNested), Collapsible, SelectableItem {

    override val isCollapsible = originalItem.isCollapsible

    private var toggled = false

    override fun setSelected(selected: Boolean) { toggled = selected }

    override fun isSelected(): Boolean = toggled

    override var isInAdInsertionRange = false
}
