package dialog

import T.Composer
import T.ComposerKt

// Renders the dialog's abstract content inside the wrapper set up in onCreateView
internal class ModalContentLambda(private val outer: ComposeModalDialog) : (Composer, Int) -> Unit {
    override fun invoke(contentComposer: Composer, contentChanged: Int) {
        // A value of 2 in the low two bits means nothing changed; the body is skipped only when
        // the composer also allows skipping.
        if ((contentChanged and 3) != 2 || !contentComposer.j()) {
            if (ComposerKt.M()) {
                ComposerKt.U(-214531955, contentChanged, -1, "com.flipboard.ui.core.dialog.ComposeModalDialog.onCreateView.<anonymous>.<anonymous>.<anonymous> (ComposeModalDialog.kt:43)")
            }
            // Passing 0 as the change flags makes the subclass content check its own inputs on
            // every call.
            outer.getContent().invoke(contentComposer, 0)
            if (ComposerKt.M()) {
                ComposerKt.T()
            }
        } else {
            contentComposer.L()
        }
    }
}
