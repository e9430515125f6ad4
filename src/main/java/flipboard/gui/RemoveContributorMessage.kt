/*
 * Builds the remove-contributor confirmation text using the selected commentary's author name,
 * which CommentarySelector sets before it shows the dialog.
 */
package flipboard.gui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal fun RemoveContributorMessage(
    dialog: MagazineInfoDialog,
): @Composable () -> Unit = {
            Text(
                stringResource(
                    R.string.magazine_info_remove_contributor_confirmation_message,
                    dialog.viewModel.selectedCommentary.value?.authorDisplayName ?: ""
                )
            )
}
