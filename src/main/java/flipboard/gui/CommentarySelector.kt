/*
 * Click handler that marks its commentary as selected in the view model before showing the remove
 * dialog, whose message reads that selection.
 */
package flipboard.gui

import com.flipboard.data.models.Commentary

internal class CommentarySelector(
    private val dialog: MagazineInfoDialog,
    private val commentary: Commentary,
) : () -> Unit {
    override fun invoke()  {
        dialog
            .viewModel
            .selectedCommentary
            .run {
                value = commentary
                dialog
                    .viewModel
                    .setRemoveDialogVisible(true)
            }
    }
}
