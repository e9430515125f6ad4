/*
 * Passes each non-blank query string from a collected flow to CustomFeedViewModel.querySources.
 */
package customfeed

import kotlinx.coroutines.flow.FlowCollector

internal class FilterCollector(private val viewModel: CustomFeedViewModel) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Blank queries are ignored.
        if (!value.isBlank()) {
            viewModel.querySources(value)
        }
    }
}
