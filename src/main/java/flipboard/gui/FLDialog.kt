/*
 * Dialog base class that drops the window's title bar as soon as it is built, before any content
 * view is set.
 */
package flipboard.gui

import android.content.Context
import android.view.Window
import androidx.appcompat.app.AppCompatDialog

/** The app's plain dialog: no title bar, the content view fills it. */
open class FLDialog(context: Context) : AppCompatDialog(context) {
    init {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
    }
}
