/*
 * Returns a coroutine block that requests focus from the given requester when it runs.
 */
package commentary

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal fun FocusClearCoroutine(
    focusRequester: FocusRequester,
): suspend CoroutineScope.() -> Unit = {
        focusRequester.requestFocus()
}
