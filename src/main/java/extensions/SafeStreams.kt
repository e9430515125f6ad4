package extensions

import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable

/**
 * This stream with its error turned into a plain end (the error is logged), for subscriptions
 * that have no error handler of their own.
 */
fun <T : Any> Observable<T>.safe(): Observable<T> =
    onErrorResumeNext { error: Throwable ->
        FlipLog.mainLog.errorThrowable(error)
        Observable.empty()
    }
