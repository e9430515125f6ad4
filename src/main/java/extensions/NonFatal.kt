/*
 * Keeps failures from crashing the app. reportNonFatal hands an exception and message to the crash
 * reporter, and safeDismiss sends a failed snackbar dismissal through it.
 */
package extensions

import app.ads2.CrashReporter
import com.google.android.material.snackbar.Snackbar

/** Reports [throwable] to the crash reporter with [message], without crashing the app. */
fun reportNonFatal(throwable: Throwable, message: String?) {
    CrashReporter.logException(throwable, message)
}

/**
 * Dismisses [snackbar]; a snackbar whose view already left the window can throw when dismissed,
 * which is reported instead of crashing.
 */
fun safeDismiss(snackbar: Snackbar) {
    try {
        snackbar.dismiss()
    } catch (e: RuntimeException) {
        reportNonFatal(e, "dismissing a snackbar")
    }
}
