/*
 * A thin Compose wrapper that renames FLAlertDialog's confirm and dismiss slots as the right and
 * left buttons.
 */
package dialog

import androidx.compose.runtime.Composable

/**
 * A two-button alert: the right button is the action ([onRightButtonClicked]), the left one
 * ([leftButtonLabel]) just closes. Either button, a back press or a tap outside calls [onDismiss].
 */
@Composable
fun ActionDialog(
    onDismiss: () -> Unit,
    rightButtonLabel: String,
    onRightButtonClicked: () -> Unit,
    leftButtonLabel: String? = null,
    title: (@Composable () -> Unit)? = null,
    contentRes: (@Composable () -> Unit)? = null,
) {
    // The right label and action map to the confirm slot and the left label to the dismiss slot;
    // title and content pass through as given.
    FLAlertDialog(
        onDismissRequest = onDismiss,
        confirmButtonText = rightButtonLabel,
        onConfirmClick = onRightButtonClicked,
        dismissButtonText = leftButtonLabel,
        titleContent = title,
        textContent = contentRes,
    )
}
