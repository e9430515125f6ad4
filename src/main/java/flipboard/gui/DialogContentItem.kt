package flipboard.gui

import C.c_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import flipboard.activities.FlipboardActivity

/**
 * Row content for the owner actions, given as a function object that Compose calls with the item,
 * the composer and the changed-flags bitmask.
 */
internal class DialogContentItem(
    private val dialog: MagazineInfoDialog
) : (c_2, Composer, Int) -> Unit {
    override fun invoke(
        item: c_2,
        composer: Composer,
        changed: Int
    ) {
        // Skipping is allowed only when the changed bits report no change (0x11 masked to 16) and
        // the composer permits it. Otherwise the body runs again.
        if ((changed and 0x11) != 16 || !composer.skipping)  {
            if (isTraceInProgress())  {
                traceEventStart(
                    401940770,
                    changed,
                    -1,
                    "flipboard.gui.MagazineInfoDialog.dialogContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> ".plus("(MagazineInfoDialog.kt:175)"),
                )
            }
            // Each cached lambda sits in its own replace group so that its slot position stays
            // stable across recompositions.
            composer.startReplaceGroup(5004770)
            // The lambda is rebuilt only when the dialog instance changes. Otherwise the cached
            // one is reused.
            val onOpenContributorSettings = composer.cache<() -> Unit>(composer.changedInstance(dialog)) {
                {
                    // Nothing happens when the dialog has no activity, for example once it is
                    // detached.
                    dialog.activity
                        ?.let { safeActivity ->
                            dialog.viewModelOf(dialog)
                                .openContributorSettings(
                                    safeActivity as FlipboardActivity,
                                    dialog.sectionOf(dialog),
                                    dialog.launcherOf(dialog),
                                )
                        }
                }
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(5004770)
            val onRemoveContributor = composer.cache<() -> Unit>(composer.changedInstance(dialog)) {
                {
                    dialog.activity
                        ?.let { safeActivity ->
                            dialog.viewModelOf(dialog)
                                .removeContributor(safeActivity as FlipboardActivity, dialog.sectionOf(dialog))
                        }
                }
            }
            composer.endReplaceGroup()
            showOwnerActions(
                onOpenContributorSettings = onOpenContributorSettings,
                onRemoveContributor = onRemoveContributor,
                composer = composer,
                changed = 0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
        else {
            composer.skipToGroupEnd()
        }
    }
}
