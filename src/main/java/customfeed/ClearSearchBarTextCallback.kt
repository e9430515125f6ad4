/*
 * A function value that clears the view model's search query on each call.
 */
package customfeed

internal class ClearSearchBarTextCallback(private val viewModel: CustomFeedViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearSearch()
    }
}
