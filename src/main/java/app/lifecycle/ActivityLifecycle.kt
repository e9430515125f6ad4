package app.lifecycle

import android.app.Activity
import app.rx.LifecycleBinder
import io.reactivex.rxjava3.core.ObservableTransformer

/** Lifecycle binding for Java callers, which pass it to `compose`. */
object ActivityLifecycle {

    /** Ends the stream when [activity] is destroyed, as [LifecycleBinder.bind] does. */
    @JvmStatic
    fun <T : Any> bindToActivity(activity: Activity): ObservableTransformer<T, T> =
        ObservableTransformer { upstream -> LifecycleBinder.bind(upstream, activity) }
}
