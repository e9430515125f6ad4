/*
 * Binds Rx streams to a fragment's lifecycle. The transformer applies takeUntil with a one-shot
 * Observable built from the fragment's Lifecycle, so the stream completes when the fragment is
 * destroyed.
 */
package lifecycle

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer

/**
 * Transformers (for compose) that end a stream with the fragment that listens to it: the stream
 * completes, and its upstream is disposed, when the fragment is destroyed.
 */
object LifecycleTransformers {

    /**
     * A fresh destroy signal is built each time the transformer is applied, and each subscription
     * registers its own observer, so one transformer can serve several streams.
     */
    @JvmStatic
    fun <T : Any> bindTo(fragment: Fragment): ObservableTransformer<T, T> =
        ObservableTransformer { upstream -> upstream.takeUntil(destroyEvents(fragment)) }

    /**
     * This is an alias of bindTo.
     */
    @JvmStatic
    fun <T : Any> bindLifecycle(fragment: Fragment): ObservableTransformer<T, T> = bindTo(fragment)

    /** Emits once when the fragment is destroyed (at once if it already is). */
    private fun destroyEvents(fragment: Fragment): Observable<Unit> = Observable.create<Unit> { emitter ->
        val lifecycle = fragment.lifecycle
        // An already-destroyed lifecycle never calls onDestroy again, so the signal fires at once
        // and the stream ends immediately.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            emitter.onNext(Unit)
            return@create
        }
        val observer = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                emitter.onNext(Unit)
            }
        }
        // Lifecycle observers must be added on the main thread, which the subscribeOn(mainThread)
        // below ensures.
        lifecycle.addObserver(observer)
        // The observer is removed when takeUntil disposes this signal, whether the stream ended
        // first or was disposed.
        emitter.setCancellable { lifecycle.removeObserver(observer) }
    }.subscribeOn(AndroidSchedulers.mainThread())
}
