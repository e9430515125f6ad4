package toolkit

import io.reactivex.rxjava3.core.Observable

/** Only the first result of this request (a Retrofit call emits one response and completes). */
fun <T : Any> Observable<T>.toSingleResult(): Observable<T> = take(1)
