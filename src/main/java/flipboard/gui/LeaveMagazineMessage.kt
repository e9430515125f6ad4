package flipboard.gui

import N.D0_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import flipboard.core.R

/**
 * Body of the leave-magazine confirmation dialog, with the community name filled into the message.
 */
internal class LeaveMagazineMessage(
    private val communityName: String,
) : (Composer, Int) -> Unit {
    fun renderContent(
        composer: Composer,
        changed: Int
    ) {
        // The low two bits equal to 2 mean the caller passed unchanged inputs, so skipping is
        // allowed only then and only while the composer is skipping.
        if (((changed and 0x0003) != 0x0002) || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    491267078,
                    changed,
                    -1,
                    "flipboard.gui.MagazineInfoDialog.displayConfirmLeaveMagazineDialog.<anonymous>.<anonymous> ".plus("(MagazineInfoDialog.kt:312)"),
                )
            }
            // Only the text is passed. The trailing mask 131070 marks every other parameter as
            // defaulted.
            D0_2.b(
                stringResource(
                    R.string.community_group_leave_dialog_message,
                    arrayOf<Any>(communityName),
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
            // Skipping keeps the previous output, so the text is not recomputed.
            composer.skipToGroupEnd()
        }
    }

    override operator fun invoke(
        composer: Composer,
        changed: Int
    ) = renderContent(composer, changed)
}
