/*
 * Takes the list of search result categories from an RxJava stream and passes it to the results
 * view. The view also gets the query, the current user input, the section id and the time elapsed
 * since startTime. Then the view switches to the search results page.
 */
package flipboard.gui.search

import flipboard.model.SearchResultCategory
import io.reactivex.rxjava3.functions.Consumer

internal class CategoriesConsumer(
    private val startTime: Long,
    private val searchResultsView: SearchResultsView,
    private val query: String,
    private val sectionId: String
) : Consumer<List<SearchResultCategory>> {

    override fun accept(list: List<SearchResultCategory>) {
        handleCategories(list)
    }

    private fun handleCategories(list: List<SearchResultCategory>) {
        // This is in milliseconds when startTime was also taken from System.currentTimeMillis.
        val elapsed = System.currentTimeMillis() - startTime

        searchResultsView.showSearchResultsFor(
            query,
            searchResultsView.getUserInput(),
            elapsed,
            sectionId,
            list
        )

        searchResultsView.showContentPageFor(SearchResultsView.ContentPage.SEARCH_RESULTS)
    }
}
