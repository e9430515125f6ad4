package app.feed.packages

import app.ads2.CrashReporter
import cd.e_2

/**
 * Reports any received error.
 */
internal object ThrowableLogger : e_2<Throwable> {
    override fun accept(throwable: Throwable) {
        // Null is passed as the second argument on every report.
        CrashReporter.report(throwable, null)
    }
}
