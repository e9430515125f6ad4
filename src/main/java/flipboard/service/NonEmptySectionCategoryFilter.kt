/*
 * Keeps only the stream's categories whose item list is neither null nor empty, in their original
 * order, for use as an Rx map step.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Function
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultStream

object NonEmptySectionCategoryFilter : Function<SearchResultStream, List<SearchResultCategory>> {
    override fun apply(stream: SearchResultStream): List<SearchResultCategory> {
        return filterCategoriesWithItems(stream)
    }

    fun filterCategoriesWithItems(stream: SearchResultStream): List<SearchResultCategory> {
        // When the stream has no category list at all, an empty list is returned instead of null.
        return stream.stream?.filter { category ->
            val items = category.searchResultItems
            !items.isNullOrEmpty()
        } ?: emptyList()
    }
}
