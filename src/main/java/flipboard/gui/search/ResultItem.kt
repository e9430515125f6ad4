/*
 * Wraps one SearchResultItem as a search list item that passes 2 to SearchListItem.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

class ResultItem(val searchResultItem: SearchResultItem) : SearchListItem(2)
