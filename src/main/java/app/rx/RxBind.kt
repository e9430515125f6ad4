package app.rx

import app.math.RxUtils
import io.reactivex.rxjava3.core.Observable

/**
 * The stream subscribed on the I/O threads with its results delivered on the main thread: the
 * usual form for a request whose answer updates the screen.
 */
fun <T : Any> Observable<T>.bind(): Observable<T> = RxUtils.applySchedulers(this)
