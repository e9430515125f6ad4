package flipboard.gui.section

import cd.e_2

import util.logError

/**
 * Logs the error with no extra message and does not rethrow it.
 */
internal object LoggingErrorHandler : e_2<Throwable> {
    override fun accept(throwable: Throwable) {
        logError(throwable, null)
    }
}
