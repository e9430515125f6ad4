/*
 * Holds the upstream Disposable in an atomic reference that accepts one subscription. Disposing
 * swaps in the shared DISPOSED marker, which isDisposed checks for.
 */
package app.rx

import android.util.Log
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.core.MaybeObserver
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.internal.disposables.DisposableHelper
import java.util.concurrent.atomic.AtomicReference

/**
 * Catch-all subscriber for API and background streams. It can be handed to any Rx source
 * (Observable, Single, Maybe, Completable), and it is itself a Disposable (so
 * `subscribeWith(ApiSubscriber())` gives back something to dispose). It is deliberately not a
 * Consumer, so `subscribe(ApiSubscriber())` picks the observer overload without ambiguity.
 *
 * Each value goes to [accept], then [onResult], then [onSuccess] (a subclass overrides whichever
 * it needs); an exception thrown while handling a value is passed to [onError] instead of
 * crashing the stream. Errors are only logged unless a subclass overrides [onError].
 */
open class ApiSubscriber<T : Any> : Observer<T>, SingleObserver<T>, MaybeObserver<T>, CompletableObserver,
    Disposable {

    private val upstream = AtomicReference<Disposable>()

    override fun onSubscribe(d: Disposable) {
        // setOnce accepts only the first subscription; RxJava disposes a second one and reports it
        // as a protocol violation.
        DisposableHelper.setOnce(upstream, d)
    }

    override fun onNext(value: T) {
        try {
            accept(value)
        } catch (t: Throwable) {
            // The stream is stopped, so the upstream cannot report a second terminal event.
            dispose()
            // onError runs after the dispose, so a subclass sees isDisposed as true while handling
            // the error.
            onError(t)
        }
    }

    /** Called with each value; passes it on to [onResult]. */
    open fun accept(value: T) {
        // Overriding accept without calling super stops onResult and onSuccess from running.
        onResult(value)
    }

    /** Called with each value; passes it on to [onSuccess]. */
    open fun onResult(result: T) {
        onSuccess(result)
    }

    /** Called with each value (or the single value of a Single or Maybe). */
    override fun onSuccess(result: T) {
    }

    override fun onError(e: Throwable) {
        // An error reaching here is logged as a warning and otherwise swallowed.
        Log.w(TAG, "Unhandled error in subscriber", e)
    }

    override fun onComplete() {
    }

    override fun dispose() {
        // Disposing is idempotent: after the first call the reference holds DISPOSED, and later
        // calls change nothing.
        DisposableHelper.dispose(upstream)
    }

    /**
     * True only after dispose; a fresh or merely subscribed instance reports false.
     */
    override fun isDisposed(): Boolean = upstream.get() === DisposableHelper.DISPOSED

    private companion object {
        const val TAG = "ApiSubscriber"
    }
}
