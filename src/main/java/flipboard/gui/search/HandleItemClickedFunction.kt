/*
 * Wraps the results view's item click handler as a (position, item) -> Unit function, the shape
 * that SearchPagerAdapter's onItemClickedInTab expects.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

internal class HandleItemClickedFunction(private val searchResultsView: SearchResultsView) :
    Function2<Int, SearchResultItem, Unit> {

    override fun invoke(position: Int, searchResultItem: SearchResultItem) {
        searchResultsView.handleOnItemClicked(position, searchResultItem)
    }
}
