package app.rx

import android.util.Log
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Observer with empty callbacks, for streams whose work is done in side effects (doOnNext and the
 * like). Subclasses override only the callbacks they need. Errors are logged and otherwise
 * swallowed, so an error does not reach the global error handler.
 */
open class ObserverAdapter<T : Any> : Observer<T>, SingleObserver<T>, CompletableObserver {
    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(value: T) {
    }

    override fun onSuccess(value: T) {
    }

    override fun onError(e: Throwable) {
        Log.w("ObserverAdapter", "Stream error", e)
    }

    override fun onComplete() {
    }
}
