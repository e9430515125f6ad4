package flipboard.gui.search

/**
 * Forwards the see-more social callback to the view.
 */
internal class SeeMoreSocialFunction(private val searchResultsView: SearchResultsView) :
    Function2<String, Int, Unit> {

    override fun invoke(p1: String, p2: Int) {
        searchResultsView.seeMoreSocial(p1, p2)
    }
}
