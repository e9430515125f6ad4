/*
 * Copies a string to the Android system clipboard as plain text.
 */
package clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** Puts texts on the system clipboard. */
object ClipboardUtil {

    /** Copies [text] as plain text, labelled with the text itself. */
    @JvmStatic
    fun copy(context: Context, text: String) {
        // Returns without copying when the service is missing or is not a ClipboardManager.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }
}
