package app.rx

import android.util.Log
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.core.MaybeObserver
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.internal.disposables.DisposableHelper
import java.util.concurrent.atomic.AtomicReference

/**
 * Catch-all subscriber for API and background streams. It can be handed to any Rx source
 * (Observable, Single, Maybe, Completable) or used as a Consumer, and it is itself a Disposable
 * (so `subscribeWith(ApiSubscriber())` gives back something to dispose).
 *
 * Each value goes to [onResult], which by default calls [onSuccess]; an exception thrown while
 * handling a value is passed to [onError] instead of crashing the stream. Errors are only logged
 * unless a subclass overrides [onError].
 */
open class ApiSubscriber<T : Any> : Observer<T>, SingleObserver<T>, MaybeObserver<T>, CompletableObserver,
    Consumer<T>, Disposable {

    private val upstream = AtomicReference<Disposable>()

    override fun onSubscribe(d: Disposable) {
        DisposableHelper.setOnce(upstream, d)
    }

    override fun onNext(value: T) {
        try {
            onResult(value)
        } catch (t: Throwable) {
            onError(t)
        }
    }

    /** Called with each value; passes it on to [onSuccess]. */
    open fun onResult(result: T) {
        onSuccess(result)
    }

    /** Called with each value (or the single value of a Single or Maybe). */
    override fun onSuccess(result: T) {
    }

    override fun onError(e: Throwable) {
        Log.w(TAG, "Unhandled error in subscriber", e)
    }

    override fun onComplete() {
    }

    override fun accept(value: T) {
        onNext(value)
    }

    override fun dispose() {
        DisposableHelper.dispose(upstream)
    }

    override fun isDisposed(): Boolean = upstream.get() === DisposableHelper.DISPOSED

    private companion object {
        const val TAG = "ApiSubscriber"
    }
}
