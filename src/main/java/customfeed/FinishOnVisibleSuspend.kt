package customfeed

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Finishes the activity when the feed state reports finished; otherwise it does nothing.
 */
internal class FinishOnVisibleSuspend(
    private val presenter: CustomFeedPresenter,
    private val feedState: State<LandingPageUiState>,
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Reads the state once so the check and the decision use one snapshot.
        val feedUiState = feedState.value
        if (feedUiState.isFeedFinished()) {
            presenter.activity.finish()
        }
    }
}
