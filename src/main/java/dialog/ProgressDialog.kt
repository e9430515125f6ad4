/*
 * A plain AlertDialog whose view is the shared spinner-and-message row. A back press or outside
 * tap can close it.
 */
package dialog

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * A plain (not fragment) dialog with a spinner and [message], cancelable by the user. Callers
 * show it, and dismiss it when their work ends.
 */
class ProgressDialog(context: Context, message: CharSequence) : AlertDialog(context) {

    /**
     * Resolves the resource at once with getText, so styled string resources keep their styling.
     */
    constructor(context: Context, @StringRes messageRes: Int) : this(context, context.getText(messageRes))

    init {
        val content = ProgressContent(context)
        content.messageView.text = message
        setView(content.root)
        // setCancelable(true) lets the back key close the dialog.
        setCancelable(true)
    }
}
