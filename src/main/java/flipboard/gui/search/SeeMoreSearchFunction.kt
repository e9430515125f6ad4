/*
 * Exposes the view's seeMoreSearch as a (category, moreResult, position) -> Unit function,
 * matching SearchPagerAdapter's seeMoreSearch parameter.
 */
package flipboard.gui.search

internal class SeeMoreSearchFunction(private val searchResultsView: SearchResultsView) :
    Function3<String, String, Int, Unit> {

    override fun invoke(category: String, moreResult: String, position: Int) {
        searchResultsView.seeMoreSearch(category, moreResult, position)
    }
}
