/*
 * A search list row that wraps one search result, with view type 0.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

class SearchResultListItem(val searchResultItem: SearchResultItem) : SearchListItem(0)
