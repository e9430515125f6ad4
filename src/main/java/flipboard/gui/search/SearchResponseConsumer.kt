/*
 * Handles a section search response. It first publishes a ResultsState with the response items and
 * the query to SearchAnalytics.stateSubject. Then it switches the results view to the typeahead
 * page and clears the shared typeaheadPending flag.
 */
package flipboard.gui.search

import flipboard.model.flapresponse.SectionSearchResponse
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.atomic.AtomicReference

internal class SearchResponseConsumer(
    private val query: String,
    private val searchResultsView: SearchResultsView,
    private val typeaheadPending: AtomicReference<Boolean?>
) : Consumer<SectionSearchResponse> {

    override fun accept(response: SectionSearchResponse) {
        handleSearchResponse(response, searchResultsView, query, typeaheadPending)
    }

    private fun handleSearchResponse(
        response: SectionSearchResponse,
        searchResultsView: SearchResultsView,
        query: String,
        typeaheadPending: AtomicReference<Boolean?>
    ) {
        val state = SearchAnalytics.SearchState.ResultsState(
            response.searchResultItems,
            query
        )
        SearchAnalytics
            .stateSubject
            .onNext(state)

        searchResultsView.showContentPageFor(SearchResultsView.ContentPage.TYPEAHEAD)
        // Because the flag is an AtomicReference shared with the code that built this consumer,
        // that code sees false once the response has been handled.
        typeaheadPending.set(false)
    }
}
