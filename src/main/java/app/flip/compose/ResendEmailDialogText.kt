package app.flip.compose

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

/**
 * Message text for the resend-email dialog.
 */
internal fun ResendEmailDialogText(
    presenter: ItemFlipPresenter
): @Composable () -> Unit = {
        /**
         * Reads the email during composition; a null email is formatted as an empty string rather
         * than the text "null".
         */
        // The email fills the format argument of the alert message.
        Text(
            text = stringResource(
                R.string.confirm_email_follow_up_completion_alert_message,
                presenter.flipViewModel.getEmailCurrentUser.invoke() ?: ""
            ),
        )
}
