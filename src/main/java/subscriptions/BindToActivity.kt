package subscriptions

import android.app.Activity
import app.rx.LifecycleBinder
import io.reactivex.rxjava3.core.Observable

/** Ends the stream when [activity] is destroyed ([LifecycleBinder.bind]). */
fun <T : Any> Observable<T>.bindToActivity(activity: Activity): Observable<T> = LifecycleBinder.bind(this, activity)
