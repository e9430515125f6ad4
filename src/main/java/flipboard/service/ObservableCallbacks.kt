/*
 * Kotlin extensions that rename RxJava's doOnNext, doOnError and doOnComplete; each only adds a
 * side effect and passes the same emissions on, so they chain in any order before subscribe.
 */
package flipboard.service

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer

/*
 * Callback names for the account requests' results: what runs on the answer, on a failure and
 * at the end.
 */

fun <T : Any> Observable<T>.onSuccess(consumer: Consumer<in T>): Observable<T> = doOnNext(consumer)

fun <T : Any> Observable<T>.onError(consumer: Consumer<in Throwable>): Observable<T> = doOnError(consumer)

fun <T : Any> Observable<T>.onComplete(action: Action): Observable<T> = doOnComplete(action)
