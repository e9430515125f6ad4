package dialog

import androidx.compose.runtime.Composable

// Renders the dialog's abstract content inside the wrapper set up in onCreateView
internal fun ModalContentLambda(outer: ComposeModalDialog): @Composable () -> Unit = {
            // The subclass content checks its own inputs on every call.
            outer.getContent().invoke()
}
