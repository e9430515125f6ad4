package customfeed

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

class AddRssEntryCoroutine(
    private val focusRequester: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    /**
     * Returns at once; focus is requested only when the job of the passed scope completes, whether
     * normally, by failure or by cancellation.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Hand focus back to the requester once the surrounding job completes.
        scope.coroutineContext.job.invokeOnCompletion { focusRequester.requestFocus() }
    }
}
