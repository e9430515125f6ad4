package customfeed

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

/**
 * Confirmation text shown by the custom feed presenter.
 */
object CustomFeedPresenterComposables {
    /**
     * Shows the "are you sure" string resource as plain text.
     */
    val content: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.are_you_sure)
        )
    }

}
