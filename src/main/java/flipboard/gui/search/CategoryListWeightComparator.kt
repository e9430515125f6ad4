/*
 * Comparator that sorts search result items by a single weight field.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

// Orders items by descending categoryListWeight
class CategoryListWeightComparator : Comparator<SearchResultItem> {
    override fun compare(o1: SearchResultItem, o2: SearchResultItem): Int {
        // Passing o2 first reverses compareValues' ascending result. For example, weights 3 and 5
        // give a positive value, so 5 sorts first.
        return compareValues(o2.categoryListWeight, o1.categoryListWeight)
    }
}
