/*
 * An immutable titled group of content drawer items, identified by groupId.
 */
package flipboard.gui

import flipboard.model.ContentDrawerListItem

internal data class ExploreViewItem(
    val title: String,
    val groupId: String,
    val itemList: List<ContentDrawerListItem>
)
