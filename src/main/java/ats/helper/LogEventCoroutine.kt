/*
 * Runs as a coroutine block. The callback is read when the block runs, so a callback set after
 * launch but before the run still gets the event.
 */
package ats.helper

import app.consent2.logFine
import com.selmemex.ats.model.LREvent
import kotlinx.coroutines.CoroutineScope

/**
 * Logs an SDK life-cycle event and hands it to the app's event callback, when one is set.
 */
internal class LogEventCoroutine(
    private val event: LREvent
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        logFine(scope, "Event: $event")
        LRAtsManagerHelper.legacyCallback?.onEvent(event)
    }
}
