/*
 * Returns animated content that shows the lose-changes dialog while the feed is being edited. The
 * dialog's two actions clear the shared visibility flag, and the exit action also finishes the
 * presenter's activity.
 */
package customfeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * isFeedEditing is passed as the dialog's presence flag. onExit is keyed on presenter, so a new
 * presenter gets a lambda that finishes its own activity.
 */
internal fun AnimatedContentVisibility(
    presenter: CustomFeedPresenter,
    visibility: MutableState<Boolean>
): @Composable AnimatedVisibilityScope.() -> Unit = {
        val isPresent = presenter.viewModelFor.isFeedEditing

        // Dismiss only hides the dialog; exit also closes the screen.
        val onDismiss = remember { { resetVisibility(visibility) } }

        val onExit = remember(presenter) { { resetVisibilityAndFinish(presenter, visibility) } }

        presenter.showLoseChangesDialog(isPresent, onDismiss, onExit)
}

    private fun resetVisibility(visibility: MutableState<Boolean>) {
        visibility.value = false
    }

    private fun resetVisibilityAndFinish(
        presenter: CustomFeedPresenter,
        visibility: MutableState<Boolean>
    ) {
        visibility.value = false
        presenter.activity.finish()
    }
