package events

import android.view.View
import app.rx.LifecycleBinder
import io.reactivex.rxjava3.core.ObservableTransformer

/** Ties a stream to a view's life, for `compose`. */
object ViewLifecycle {

    /** The stream ends when [view] is detached from its window; see [LifecycleBinder.bind]. */
    @JvmStatic
    fun <T : Any> bind(view: View): ObservableTransformer<T, T> =
        ObservableTransformer { upstream -> LifecycleBinder.bind(upstream, view) }
}
