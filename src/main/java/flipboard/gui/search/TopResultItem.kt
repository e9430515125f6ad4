/*
 * Wraps one SearchResultItem like ResultItem, but passes 1 instead of 2 to SearchListItem.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

class TopResultItem(val searchResultItem: SearchResultItem) : SearchListItem(1)
