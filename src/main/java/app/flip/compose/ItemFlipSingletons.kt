package app.flip.compose

import androidx.compose.ui.res.stringResource
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import flipboard.core.R

/**
 * Holds the reusable composable lambda for the item flip header.
 */
internal object ItemFlipSingletons {
    /**
     * Text showing the confirm-email header title.
     */
    val itemHeaderLambda: @Composable () -> Unit =
        {
            // Only the text argument is supplied; every other parameter keeps its default.
            Text(
                stringResource(R.string.confirm_email_header_title)
            )
        }
}
