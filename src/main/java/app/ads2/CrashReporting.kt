/*
 * Both functions pass their arguments unchanged to CrashReporter.logException; reportError only
 * makes the second argument required.
 */
package app.ads2

/** Records [throwable] as a non-fatal crash report, with [extraInfo] attached when given. */
fun logException(throwable: Throwable, extraInfo: String? = null) {
    CrashReporter.logException(throwable, extraInfo)
}

/** Records a handled error as a non-fatal crash report, with [message] saying where it happened. */
fun reportError(throwable: Throwable, message: String) {
    CrashReporter.logException(throwable, message)
}
