/*
 * Sends a non-fatal error to crash reporting, and falls back to the Android log when that call
 * fails.
 */
package app.ads2

import android.util.Log

/**
 * Reports an error that the app survives (a missed usage batch, an OM SDK call out of order) to
 * the crash-report server as a non-fatal, with the message as extra info. Where crash reporting is
 * not set up, the error only goes to the log.
 */
fun logToServer(throwable: Throwable, message: String?) {
    try {
        CrashReporter.logException(throwable, message)
    } catch (e: IllegalStateException) {
        Log.w("logToServer", message ?: throwable.toString(), throwable)
    }
}
