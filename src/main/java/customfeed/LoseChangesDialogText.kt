/*
 * Returns the dialog's composable body text: when hasChanges is true it asks whether to save the
 * unsaved edits, and otherwise it asks whether to create the feed that does not exist yet.
 */
package customfeed

import androidx.compose.runtime.Composable

internal fun LoseChangesDialogText(hasChanges: Boolean): @Composable() () -> Unit = {
        androidx.compose.material.Text(
            text = if(hasChanges) {
                "You have unsaved " +
                        "changes to your custom feed, do you want to save before you exit?"
            } else {
                "Your new custom feed is not yet created, do you want to create it before you " +
                        "exit?"
            },
        )
    }
