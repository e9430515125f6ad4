/*
 * Builds the confirmation text for a toxic comment. It formats the string resource with the user's
 * display name and renders the result as HTML through htmlText.
 */
package commentary

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R
import kotlin.Unit
import widgets.htmlText

internal fun ToxicCommentDialogText(
    presenter: CommentaryPresenter,
): @Composable () -> Unit = {
        htmlText(
            stringResource(
                R.string.toxic_comment_confirmation_message,
                presenter.userState.userDisplayName()
            )
        )
}
