/*
 * Like toggle for a comment. When federation is required, it shows a dialog and changes nothing.
 * Otherwise it flips the like in the view model and in the shared Compose state.
 */
package commentary

import androidx.compose.runtime.MutableState
import com.flipboard.data.models.Commentary
import flipboard.gui.section.FeedActionsHandler

internal class SectionFollowToggleAction(
    private val requiresFederation: Boolean,
    private val presenter: CommentaryPresenter,
    private val item: Commentary,
    private val isLiked: MutableState<Boolean>,
) : () -> Unit {
    fun onToggle() {
        if (requiresFederation) {
            FeedActionsHandler.showLikeFederationDialog(presenter.activity)
            return
        }
        // Both writes use the value from before the toggle. For example, if isLiked is false,
        // setLiked receives true and the state then becomes true.
        presenter.viewModel.setLiked(item.id!!, !isLiked.value)
        isLiked.value = !isLiked.value
    }

    override operator fun invoke() {
        onToggle()
    }
}
