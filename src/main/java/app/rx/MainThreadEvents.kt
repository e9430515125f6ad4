package app.rx

import android.app.Activity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

/**
 * Events handled by [activity]: delivered on the main thread, and only until the activity is
 * destroyed.
 */
fun <T : Any> Observable<T>.handleEventOnMainThread(activity: Activity): Observable<T> =
    LifecycleBinder.bind(observeOn(AndroidSchedulers.mainThread()), activity)
