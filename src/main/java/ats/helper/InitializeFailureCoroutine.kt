package ats.helper

import ats.helper.CompletionCallback
import kotlinx.coroutines.CoroutineScope

/**
 * Reports an unknown initialization error and delivers the failure callback.
 */
internal class InitializeFailureCoroutine(
    private val onComplete: CompletionCallback
) : suspend (CoroutineScope) -> Unit {

    /**
     * The same message is sent to error reporting first and then to the caller, so the callback
     * always reports false.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        reportErrorHelper(
            AtsException("Unable to initialize ats library. Unknown error occurred.")
        )
        onComplete.onComplete(
            false,
            AtsException("Unable to initialize ats library. Unknown error occurred.")
        )
    }
}
