/*
 * A one-method interface for non-fatal reports, so callers depend on it rather than on a concrete
 * reporter.
 */
package logging

/**
 * Where non-fatal errors are reported (the app's graph hands out one that sends them to the crash
 * reporter): [throwable] with a [message] that tells what was being done.
 */
interface CrashLogger {
    fun log(throwable: Throwable, message: String?)
}
