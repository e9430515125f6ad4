/*
 * Rx error consumer that passes every throwable to the crash reporter's logException, with null as
 * the second argument.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Consumer

import app.ads2.CrashReporter.logException as logError

internal object LoggingErrorHandler : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        logError(throwable, null)
    }
}
