/*
 * Maps a search result stream to just the categories whose result item lists are non-empty by
 * CollectionUtils.isNotEmpty, keeping their order.
 */
package flipboard.service

import app.collections.CollectionUtils
import io.reactivex.rxjava3.functions.Function
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultStream

object NonEmptyCategoryFilter : Function<SearchResultStream, List<SearchResultCategory>> {
    override fun apply(stream: SearchResultStream): List<SearchResultCategory> {
        return filterCategoriesWithItems(stream)
    }

    fun filterCategoriesWithItems(stream: SearchResultStream): List<SearchResultCategory> {
        // A null category list yields an empty list rather than null, so callers need no null
        // check.
        return stream.stream?.filter { category ->
            CollectionUtils.isNotEmpty(category.searchResultItems)
        } ?: emptyList()
    }
}
