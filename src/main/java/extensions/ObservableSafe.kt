/*
 * Adds one operator that swaps any upstream error for a warning log and an empty stream, so
 * subscribers see completion instead.
 */
package extensions

import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable

/**
 * The stream with its error logged and turned into a plain end, for subscriptions that have no
 * error handler (an error would otherwise reach RxJava's global handler and crash the app).
 */
fun <T : Any> Observable<T>.safe(): Observable<T> = onErrorResumeNext { error: Throwable ->
    FlipLog.mainLog.w("stream ended by an error", error)
    Observable.empty()
}
