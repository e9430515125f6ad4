/*
 * Base dialog fragment whose body is Compose UI that each subclass supplies through getContent.
 * The fragment lifecycle calls the overrides in order: onCreate sets the style, onCreateDialog
 * builds the dialog window, and onCreateView hosts the content in a ComposeView.
 */
package dialog

import androidx.compose.runtime.Composable
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.compose.ui.platform.ComposeView
import com.flipboard.ui.core.R
import ui.ComposeContent

abstract class ComposeModalDialog : AppCompatDialogFragment() {

    abstract fun getContent(): @Composable () -> Unit

    // Subclasses return true to keep the dialog open on back press
    open fun shouldBlockBackPress(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run here, before onCreateDialog, because that method passes getTheme() to the
        // dialog it builds.
        setStyle(2, android.R.style.Theme_Material_DialogWhenLarge_NoActionBar)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = object : AppCompatDialog(requireContext(), getTheme()) {
            override fun onBackPressed() {
                // When the subclass blocks back press, super is skipped and the dialog stays open,
                // but a tap outside still cancels it.
                if (!this@ComposeModalDialog.shouldBlockBackPress()) {
                    super.onBackPressed()
                }
            }
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.getWindow()?.setSoftInputMode(16)
        val attributes = dialog.getWindow()?.getAttributes()
        if (attributes != null) {
            attributes.windowAnimations = R.style.ComposeModalDialogAnimation
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val composeView = ComposeView(requireContext())
        composeView.setContent {
                    ComposeContent(content = ModalContentLambda(this@ComposeModalDialog))
        }
        return composeView
    }
}
