/*
 * Does the same query forwarding as SearchBarTextCallback, with a named invokeSearchBarTextChanged
 * method that invoke delegates to.
 */
package customfeed

internal class SearchBarTextChangedRef(private val receiver: CustomFeedViewModel) : (String) -> Unit {

    override fun invoke(text: String) {
        invokeSearchBarTextChanged(text)
    }

    fun invokeSearchBarTextChanged(text: String) {
        receiver.onSearchQueryChanged(text)
    }
}
