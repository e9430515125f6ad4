package rxutil

import app.math.RxUtils
import io.reactivex.rxjava3.core.Observable

/** This stream with its results delivered on the main thread. */
fun <T : Any> Observable<T>.wrap(): Observable<T> = RxUtils.wrapForUi(this)
