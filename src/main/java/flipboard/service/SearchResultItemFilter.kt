/*
 * Predicate that passes a search result item only when both its category list and its category
 * title hold non-whitespace text.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Predicate
import flipboard.model.SearchResultItem

object SearchResultItemFilter : Predicate<SearchResultItem> {
    override fun test(item: SearchResultItem): Boolean {
        return hasCategoryAndTitle(item)
    }
    fun hasCategoryAndTitle(item: SearchResultItem): Boolean {
        val categoryList = item.categoryList
        // Null, empty and whitespace-only strings all fail the check.
        return !categoryList.isNullOrBlank() && !item.categoryTitle.isNullOrBlank()
    }
}
