package commentary

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that asks the given requester to take focus.
 */
internal class FocusClearCoroutine(
    private val focusRequester: FocusRequester,
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        focusRequester.requestFocus()
    }
}
