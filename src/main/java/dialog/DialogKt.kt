/*
 * Composable alert dialog built on Material AlertDialog, with a required confirm button, an
 * optional dismiss button and optional title and text slots. The caller's DialogProperties are
 * merged with the two dismiss flags, and stackedButtons picks either a custom button row or
 * AlertDialog's own confirm and dismiss slots. In both layouts each button runs its optional
 * action through runActions and then always calls onDismissRequest, so the caller must hide the
 * dialog in that callback.
 */
package dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.MaterialTheme
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.material.AlertDialog
import button.flButton
import button.flOutlineButton
import button.flTextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Runs a button's action, then dismisses the dialog if requested
private fun runActions(action: (() -> Unit)?, dismiss: Boolean, onDismissRequest: () -> Unit) {
    // A null action is skipped, so a button with no click handler still dismisses the dialog.
    if (action != null) {
        action.invoke()
    }
    // Every call site passes true, so each button click ends in onDismissRequest.
    if (dismiss) {
        onDismissRequest.invoke()
    }
}

/**
 * onDismissRequest is called by AlertDialog on a back press or an outside tap when the merged
 * properties allow it, and also by every button.
 */
@Composable
fun FLAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButtonText: String,
    onConfirmClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    dismissButtonText: String? = null,
    onDismissButtonClick: (() -> Unit)? = null,
    titleContent: (@Composable () -> Unit)? = null,
    textContent: (@Composable () -> Unit)? = null,
    stackedButtons: Boolean = false,
    containerColor: Color = MaterialTheme.colors.surface,
    // The default content color is derived from the final containerColor.
    contentColor: Color = contentColorFor(containerColor),
    properties: DialogProperties = DialogProperties(),
    dismissOnBack: Boolean = true,
    dismissOnClickOutside: Boolean = true,
) {
        // With dismissOnBack false, a back press no longer dismisses the dialog; with
        // dismissOnClickOutside false, neither does a tap outside it.
        val dialogProperties = DialogProperties(
            dismissOnBackPress = properties.dismissOnBackPress && dismissOnBack,
            dismissOnClickOutside = properties.dismissOnClickOutside && dismissOnClickOutside,
            securePolicy = properties.securePolicy,
            usePlatformDefaultWidth = properties.usePlatformDefaultWidth,
            decorFitsSystemWindows = properties.decorFitsSystemWindows,
        )
        // Both branches pass the same merged dialogProperties, the same colors and the same title
        // and text slots; only the button layout differs.
        if (stackedButtons) {
            // Dismiss and confirm buttons side by side, each taking half of the row
            val buttonsContent: @Composable () -> Unit = {
                        val modifierCompanion = Modifier
                        val fillWidth = modifierCompanion.fillMaxWidth()
                        val spacing = 8f
                        val rowModifier = fillWidth.padding(horizontal = spacing.dp, vertical = 2f.dp)
                        val alignmentCompanion = Alignment
                        val verticalAlignment = alignmentCompanion.CenterVertically
                        val horizontalArrangement = Arrangement.SpaceEvenly
                        val dismissText = dismissButtonText
                        Row(rowModifier, horizontalArrangement, verticalAlignment) {
                        // Without dismiss text the row holds only the confirm box, and that box
                        // takes the full width because it is the only weighted child.
                        if (dismissText != null) {
                            // Equal weights of 1 split the space left after the 8 dp spacer and
                            // the 8 dp horizontal padding on each side, so each button gets half.
                            val dismissBoxModifier = modifierCompanion.weight(1.0f, true)
                            Box(dismissBoxModifier) {
                            val dismissButtonModifier = modifierCompanion.fillMaxWidth()
                            // remember keeps the same lambda across recompositions until one of
                            // the keys changes, so the button gets a stable callback.
                            val dismissCallback = remember(onDismissButtonClick, dismissOnClickOutside, onDismissRequest) {
                                // The dismiss button runs its action first and then calls
                                // onDismissRequest.
                                { runActions(onDismissButtonClick, true, onDismissRequest) }
                            }
                            flOutlineButton(dismissText, dismissCallback, dismissButtonModifier)
                            }
                            // The spacer comes only after the dismiss box, so it separates the two
                            // buttons and is absent when only one button is shown.
                            Spacer(modifierCompanion.width(spacing.dp))
                        }
                        val confirmBoxModifier = modifierCompanion.weight(1.0f, true)
                        Box(confirmBoxModifier) {
                        val confirmButtonModifier = modifierCompanion.fillMaxWidth()
                        val confirmCallback = remember(onConfirmClick, dismissOnBack, onDismissRequest) {
                            // The confirm button runs its action first and then calls
                            // onDismissRequest.
                            { runActions(onConfirmClick, true, onDismissRequest) }
                        }
                        flButton(confirmButtonText, confirmCallback, confirmButtonModifier)
                        }
                        }
            }
            // This overload takes a single buttons slot, so the whole row replaces AlertDialog's
            // separate confirm and dismiss placement.
            AlertDialog(onDismissRequest, buttonsContent, modifier, titleContent, textContent, backgroundColor = containerColor, contentColor = contentColor, properties = dialogProperties)
        } else {
            val confirmButton: @Composable () -> Unit = {
                        val confirmText = confirmButtonText
                        // Confirm handling is the same as in the stacked row: the optional action,
                        // then a dismiss call.
                        val callback = remember(onConfirmClick, dismissOnBack, onDismissRequest) {
                            { runActions(onConfirmClick, true, onDismissRequest) }
                        }
                        flButton(confirmText, callback)
            }
            // With no dismiss text this slot emits nothing, so only the confirm button shows.
            val dismissButton: @Composable () -> Unit = {
                        val dismissText = dismissButtonText
                        if (dismissText != null) {
                            val callback = remember(onDismissButtonClick, dismissOnClickOutside, onDismissRequest) {
                                { runActions(onDismissButtonClick, true, onDismissRequest) }
                            }
                            // Here the dismiss action uses a text button, while the stacked row
                            // uses an outline button.
                            flTextButton(dismissText, callback)
                        }
            }
            // This overload places confirmButton and dismissButton in AlertDialog's own button
            // area.
            AlertDialog(onDismissRequest, confirmButton, modifier, dismissButton, titleContent, textContent, backgroundColor = containerColor, contentColor = contentColor, properties = dialogProperties)
        }
}
