/*
 * Exposes the view's seeMoreSocial as a (moreResult, position) -> Unit function for
 * SearchPagerAdapter's seeMoreSocial parameter.
 */
package flipboard.gui.search

internal class SeeMoreSocialFunction(private val searchResultsView: SearchResultsView) :
    Function2<String, Int, Unit> {

    override fun invoke(moreResult: String, position: Int) {
        searchResultsView.seeMoreSocial(moreResult, position)
    }
}
