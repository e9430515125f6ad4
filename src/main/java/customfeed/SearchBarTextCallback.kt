/*
 * Pushes each search-bar edit to the view model's onSearchQueryChanged.
 */
package customfeed

internal class SearchBarTextCallback(private val viewModel: CustomFeedViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.onSearchQueryChanged(text)
    }
}
