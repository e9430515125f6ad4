/*
 * Rx consumer that forwards each throwable to CrashReporter with a null second argument and does
 * not rethrow it.
 */
package app.feed.packages

import app.ads2.CrashReporter
import io.reactivex.rxjava3.functions.Consumer

/**
 * Reports any received error.
 */
internal object ThrowableLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        CrashReporter.report(throwable, null)
    }
}
