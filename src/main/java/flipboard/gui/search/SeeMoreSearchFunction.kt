package flipboard.gui.search

/**
 * Forwards the see-more search callback to the view.
 */
internal class SeeMoreSearchFunction(private val searchResultsView: SearchResultsView) :
    Function3<String, String, Int, Unit> {

    override fun invoke(p1: String, p2: String, p3: Int) {
        searchResultsView.seeMoreSearch(p1, p2, p3)
    }
}
