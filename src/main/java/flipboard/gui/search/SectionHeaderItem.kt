/*
 * Search list item holding a title and a separator flag; it passes 5 to SearchListItem.
 */
package flipboard.gui.search

class SectionHeaderItem(
    val title: String,
    val showSeparator: Boolean
) : SearchListItem(5)
