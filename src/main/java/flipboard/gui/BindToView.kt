/*
 * Ties an RxJava stream to an Android view, so the stream completes when the view leaves its
 * window. detaches adds an attach-state listener that emits on detachment, and takeUntil completes
 * the stream on that emission.
 */
package flipboard.gui

import android.view.View
import io.reactivex.rxjava3.core.Observable

/**
 * Ends this stream (completes it, disposing the upstream) when [view] is detached from its
 * window, so a subscription made for a view does not outlive it.
 */
fun <T : Any> Observable<T>.bindToView(view: View): Observable<T> = takeUntil(detaches(view))

@JvmName("bindObservableToView")
fun <T : Any> bindToView(observable: Observable<T>, view: View): Observable<T> = observable.bindToView(view)

/** Emits once when [view] is next detached from its window. */
private fun detaches(view: View): Observable<Unit> = Observable.create { emitter ->
    val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
        }

        override fun onViewDetachedFromWindow(v: View) {
            emitter.onNext(Unit)
        }
    }
    view.addOnAttachStateChangeListener(listener)
    // The listener is removed whenever the detach stream is disposed, whether it ended by a
    // detachment or by the outer stream ending first.
    emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
}
