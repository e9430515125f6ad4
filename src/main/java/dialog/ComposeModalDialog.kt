package dialog

import T.Composer
import T.ComposerKt
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.x_2
import androidx.appcompat.app.y_2
import androidx.compose.ui.platform.ComposeView
import b0.ComposableLambdaKt
import com.flipboard.ui.core.R
import ui.ComposeContentKt

abstract class ComposeModalDialog : y_2() {

    abstract fun getContent(): (Composer, Int) -> Unit

    // Subclasses return true to keep the dialog open on back press
    open fun shouldBlockBackPress(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Style 2 with this theme is set before the dialog is built, so onCreateDialog sees it
        // through getTheme().
        setStyle(2, android.R.style.Theme_Material_DialogWhenLarge_NoActionBar)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back press closes the dialog only when the subclass does not block it; tapping outside
        // is not affected by this check.
        val dialog = object : x_2(requireContext(), getTheme()) {
            override fun onBackPressed() {
                if (!this@ComposeModalDialog.shouldBlockBackPress()) {
                    super.onBackPressed()
                }
            }
        }
        dialog.setCanceledOnTouchOutside(true)
        // Flag 16 is SOFT_INPUT_ADJUST_RESIZE, so the window shrinks above the keyboard instead of
        // being covered by it.
        dialog.getWindow()?.setSoftInputMode(16)
        val attributes = dialog.getWindow()?.getAttributes()
        // The window can be null, and then the custom enter and exit animation is not applied.
        if (attributes != null) {
            attributes.windowAnimations = R.style.ComposeModalDialogAnimation
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val composeView = ComposeView(requireContext())
        // The key 207854391 must stay fixed, because it identifies this content group each time
        // the view recomposes.
        composeView.setContent(ComposableLambdaKt.b(207854391, true, object : (Composer, Int) -> Unit {
            override fun invoke(contentComposer: Composer, contentChanged: Int) {
                if ((contentChanged and 3) != 2 || !contentComposer.j()) {
                    if (ComposerKt.M()) {
                        ComposerKt.U(207854391, contentChanged, -1, "com.flipboard.ui.core.dialog.ComposeModalDialog.onCreateView.<anonymous>.<anonymous> (ComposeModalDialog.kt:42)")
                    }
                    ComposeContentKt.e(null, null, ComposableLambdaKt.d(-214531955, true, ModalContentLambda(this@ComposeModalDialog), contentComposer, 54), contentComposer, 384, 3)
                    if (ComposerKt.M()) {
                        ComposerKt.T()
                    }
                } else {
                    contentComposer.L()
                }
            }
        }))
        return composeView
    }
}
