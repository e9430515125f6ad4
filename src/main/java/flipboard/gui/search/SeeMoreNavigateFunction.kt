/*
 * Forwards a see-more navigation tap for a category to the results view as a (category) -> Unit
 * function.
 */
package flipboard.gui.search

internal class SeeMoreNavigateFunction(private val searchResultsView: SearchResultsView) :
    Function1<String, Unit> {

    override fun invoke(category: String) {
        searchResultsView.seeMoreNavigate(category)
    }
}
