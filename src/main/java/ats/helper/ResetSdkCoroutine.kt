package ats.helper

import app.consent2.logWarning
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.SdkStatus
import kotlinx.coroutines.CoroutineScope

/**
 * Stops running jobs, clears the SDK state and stored data, then raises the reset event.
 */
internal class ResetSdkCoroutine : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Jobs stop first so nothing running writes state or data back after it is cleared; the
        // callers waiting for a setup that this stops hear that it failed.
        stopJobs()
        dispatchCompletion(false, AtsException("LRAts SDK has been reset."))
        setSdkStatus(SdkStatus.NOT_INITIALIZED)
        setLegalRule(null)
        setDealIdStatus(null)
        setAllowAll(false)

        deleteData()
        resetSdkState()
        // The reset event fires only after status, rules and stored data are cleared.
        triggerEvent(LREvent.RESET)
        logWarning(scope, "LRAts SDK has been reset. Please initialize it in order to start using it again.")
    }
}
