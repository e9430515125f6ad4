/*
 * A suspend block that finishes the activity when the landing state, read at run time, says the
 * feed is finished.
 */
package customfeed

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal fun FinishOnVisibleSuspend(
    presenter: CustomFeedPresenter,
    feedState: State<LandingPageUiState>,
): suspend CoroutineScope.() -> Unit = {
        val feedUiState = feedState.value
        if (feedUiState.feedFinished) {
            presenter.activity.finish()
        }
}
