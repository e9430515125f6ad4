/*
 * Forwards the end-of-list signal to the results view as a no-argument function.
 */
package flipboard.gui.search

internal class ReachEndOfListFunction(private val searchResultsView: SearchResultsView) :
    Function0<Unit> {

    override fun invoke() {
        searchResultsView.reachEndOfList()
    }
}
