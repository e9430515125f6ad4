package flipboard.gui

import N.D0_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import flipboard.core.R

/**
 * Body of the remove-contributor confirmation dialog, naming the selected commentary's author.
 */
internal class RemoveContributorMessage(
    private val dialog: MagazineInfoDialog,
) : (Composer, Int) -> Unit {
    fun renderContent(
        composer: Composer,
        changed: Int
    ) {
        // The body is skipped only for unchanged inputs (low bits equal to 2) while the composer
        // is skipping.
        if (((changed and 0x0003) != 0x0002) || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -330740125,
                    changed,
                    -1,
                    "flipboard.gui.MagazineInfoDialog.displayConfirmRemoveContributorDialog.<anonymous>.<anonymous> ".plus("(MagazineInfoDialog.kt:290)"),
                )
            }
            // The name is read from the selected commentary at render time. With no selection it
            // becomes an empty string, so formatting still succeeds.
            D0_2.b(
                stringResource(
                    R.string.magazine_info_remove_contributor_confirmation_message,
                    arrayOf<Any>(
                        dialog.viewModelOf(dialog).selectedCommentary.value?.authorDisplayName ?: ""
                    ),
                    composer,
                    0,
                ),
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 0, 0, 131070
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the earlier rendering is kept as is.
            composer.skipToGroupEnd()
        }
    }

    override operator fun invoke(
        composer: Composer,
        changed: Int
    ) = renderContent(composer, changed)
}
