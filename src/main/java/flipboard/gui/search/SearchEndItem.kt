/*
 * Search list item with no fields; it passes 10 to SearchListItem.
 */
package flipboard.gui.search

class SearchEndItem : SearchListItem(10)
