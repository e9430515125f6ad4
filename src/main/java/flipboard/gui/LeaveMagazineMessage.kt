package flipboard.gui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

/**
 * Body of the leave-magazine confirmation dialog, with the community name filled into the message.
 */
internal fun LeaveMagazineMessage(
    communityName: String,
): @Composable () -> Unit = {
            // Only the text is passed; every other parameter keeps its default.
            Text(
                stringResource(
                    R.string.community_group_leave_dialog_message,
                    communityName,
                )
            )
}
