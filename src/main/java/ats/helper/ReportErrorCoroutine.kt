/*
 * The scope is used only by the logger. Nothing is rethrown, so logging the error does not end the
 * coroutine it runs in.
 */
package ats.helper

import app.consent2.logSevereWithThrowable
import kotlinx.coroutines.CoroutineScope

/**
 * Records an SDK error with its stack trace in the SDK's log (and its log file when file logging
 * is on), where the message alone was already logged by the caller.
 */
internal class ReportErrorCoroutine(
    private val error: AtsException
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        logSevereWithThrowable(scope, "SDK error: ${error.message}", error)
    }
}
