/*
 * Builds the owner-actions list item. It wires two remembered handlers that both act through the
 * dialog's view model and are recreated only when the dialog changes.
 */
package flipboard.gui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import flipboard.activities.FlipboardActivity

/**
 * Row content for the owner actions, given as a composable item lambda that the lazy list calls
 * with its item scope.
 */
internal fun DialogContentItem(
    dialog: MagazineInfoDialog
): @Composable LazyItemScope.() -> Unit = {
            val onOpenContributorSettings = remember<() -> Unit>(dialog) {
                {
                    // Nothing happens when the dialog has no activity. Otherwise the activity is
                    // cast to FlipboardActivity, and the cast throws if the activity is of another
                    // type.
                    dialog.activity
                        ?.let { safeActivity ->
                            dialog.viewModel
                                .openContributorSettings(
                                    safeActivity as FlipboardActivity,
                                    dialog.section,
                                    dialog.launcher,
                                )
                        }
                }
            }
            val onRemoveContributor = remember<() -> Unit>(dialog) {
                {
                    // Uses the same null check and cast as the settings handler, then passes
                    // removal to the view model with the dialog's section.
                    dialog.activity
                        ?.let { safeActivity ->
                            dialog.viewModel
                                .removeContributor(safeActivity as FlipboardActivity, dialog.section)
                        }
                }
            }
            showOwnerActions(
                onOpenContributorSettings = onOpenContributorSettings,
                onRemoveContributor = onRemoveContributor,
            )
}
