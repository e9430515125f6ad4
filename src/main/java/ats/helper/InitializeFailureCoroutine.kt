package ats.helper

import ats.helper.CompletionCallback
import com.selmemex.ats.model.SdkStatus
import kotlinx.coroutines.CoroutineScope

/**
 * Reports an unknown initialization error and delivers the failure callback.
 */
internal class InitializeFailureCoroutine(
    private val onComplete: CompletionCallback
) : suspend (CoroutineScope) -> Unit {

    /**
     * The same message is sent to error reporting first and then to every waiting caller (this
     * call's [onComplete] among them), so each callback reports false and the SDK can be started
     * again.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        reportErrorHelper(
            AtsException("Unable to initialize ats library. Unknown error occurred.")
        )
        setSdkStatus(SdkStatus.ERROR)
        dispatchCompletion(
            false,
            AtsException("Unable to initialize ats library. Unknown error occurred.")
        )
    }
}
