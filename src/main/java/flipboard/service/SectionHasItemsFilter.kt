/*
 * Predicate that lets a section search response through only when its search result item list is
 * neither null nor empty; any other response fails the test.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Predicate
import flipboard.model.flapresponse.SectionSearchResponse

object SectionHasItemsFilter : Predicate<SectionSearchResponse> {
    override fun test(sectionSearchResponse: SectionSearchResponse): Boolean {
        return hasItems(sectionSearchResponse)
    }

    fun hasItems(sectionSearchResponse: SectionSearchResponse): Boolean {
        val searchResultItems = sectionSearchResponse.searchResultItems
        return !searchResultItems.isNullOrEmpty()
    }

}
