package dialog

import androidx.fragment.app.DialogFragment

/**
 * Callbacks of the app's dialog fragments ([ActionSheetBuilder], [AlertDialogFragment]). Every
 * callback does nothing by default, so a listener overrides only the ones it needs.
 */
abstract class DialogActionListener {

    /** The positive (confirm) button was tapped. */
    open fun onPositive(dialog: DialogFragment) {
    }

    /** The negative (cancel) button was tapped. */
    open fun onNegative(dialog: DialogFragment) {
    }

    /** The item at [index] of the dialog's item list was picked. */
    open fun onItemSelected(dialog: DialogFragment, index: Int) {
    }

    /** The user cancelled the dialog (back press or a tap outside it). */
    open fun onCancel(dialog: DialogFragment) {
    }

    /** The dialog went away, whatever the reason. */
    open fun onDismiss(dialog: DialogFragment) {
    }

    /** The user confirmed what the dialog asked; does nothing by default, like [onPositive]. */
    open fun onConfirm(dialog: DialogFragment) {
    }

    /** The dialog is now on screen. */
    open fun onShown(dialog: DialogFragment) {
    }
}
