/*
 * A fragment dialog built from a shared ProgressContent row. Its two settings live in the
 * arguments Bundle, so a recreated dialog shows the same spinner mode and message. The dialog has
 * no buttons, so it stays until dismissed or cancelled.
 */
package dialog

import android.app.Dialog
import android.os.Bundle
import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * A dialog fragment that shows a spinner and a message while work runs. The caller dismisses it
 * when the work ends.
 */
class LoadingDialog : BaseDialogFragment() {

    /** Whether the progress bar spins without a known amount (the default). */
    var isIndeterminate: Boolean
        get() = arguments?.getBoolean(KEY_INDETERMINATE, true) ?: true
        set(value) = args().putBoolean(KEY_INDETERMINATE, value)

    /**
     * Only the resource id is stored; it is resolved when the dialog is created.
     */
    fun setMessage(@StringRes messageRes: Int) {
        args().putInt(KEY_MESSAGE_RES, messageRes)
    }

    fun setMessageRes(@StringRes messageRes: Int) = setMessage(messageRes)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = ProgressContent(requireContext())
        content.progressBar.isIndeterminate = isIndeterminate
        // An id of 0, or no arguments at all, leaves the message text empty.
        val messageRes = arguments?.getInt(KEY_MESSAGE_RES, 0) ?: 0
        if (messageRes != 0) {
            content.messageView.setText(messageRes)
        }
        // The dialog holds only the custom row, with no title or buttons.
        return MaterialAlertDialogBuilder(requireContext())
            .setView(content.root)
            .create()
    }

    /**
     * Creates the arguments Bundle on first write so a setter never finds it missing.
     */
    private fun args(): Bundle = arguments ?: Bundle().also { arguments = it }

    private companion object {
        const val KEY_MESSAGE_RES = "message_res"
        const val KEY_INDETERMINATE = "indeterminate"
    }
}
