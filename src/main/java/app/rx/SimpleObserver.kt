package app.rx

import android.util.Log
import io.reactivex.rxjava3.observers.DisposableObserver

/**
 * Disposable observer with empty callbacks, for `subscribeWith(SimpleObserver())` where the
 * work is done in side effects and the caller keeps the subscription to dispose it later. Errors
 * are logged and otherwise swallowed.
 */
open class SimpleObserver<T : Any> : DisposableObserver<T>() {
    override fun onNext(value: T) {
    }

    override fun onError(e: Throwable) {
        Log.w("SimpleObserver", "Stream error", e)
    }

    override fun onComplete() {
    }
}
