package reactive

import android.app.Activity
import app.rx.LifecycleBinder
import io.reactivex.rxjava3.core.Observable

/**
 * The stream until activity is destroyed: it then completes and its upstream is disposed, so a
 * request still running for a closed screen calls nothing back.
 */
fun <T : Any> Observable<T>.autoDispose(activity: Activity): Observable<T> = LifecycleBinder.bind(this, activity)
