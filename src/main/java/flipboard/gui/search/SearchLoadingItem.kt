/*
 * Search list item with no fields; it passes 6 to SearchListItem.
 */
package flipboard.gui.search

class SearchLoadingItem : SearchListItem(6)
