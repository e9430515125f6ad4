package util

import io.reactivex.rxjava3.core.Observable
import java.io.IOException

/**
 * Subscribes again, up to [times] more times, when the request fails on the network (an
 * [IOException]); other errors, and the last network one, are passed on.
 */
fun <T : Any> Observable<T>.withRetry(times: Long = 2): Observable<T> =
    retry(times) { error -> error is IOException }
