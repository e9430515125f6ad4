/*
 * Wraps the view's social-more click handler as a (service) -> Unit function, matching
 * onSocialMoreItemClicked.
 */
package flipboard.gui.search

internal class HandleSocialMoreItemClickedFunction(private val searchResultsView: SearchResultsView) :
    Function1<String, Unit> {

    override fun invoke(service: String) {
        searchResultsView.handleOnSocialMoreItemClicked(service)
    }
}
