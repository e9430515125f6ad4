/*
 * Search list item with no fields; it passes 8 to SearchListItem.
 */
package flipboard.gui.search

class SearchDividerItem : SearchListItem(8)
