package app.rx

import android.util.Log
import io.reactivex.rxjava3.core.MaybeObserver
import io.reactivex.rxjava3.disposables.Disposable

/**
 * MaybeObserver with empty callbacks, for Maybe streams whose work is done in side effects.
 * Errors are logged and otherwise swallowed.
 */
open class MaybeObserverAdapter<T : Any> : MaybeObserver<T> {
    override fun onSubscribe(d: Disposable) {
    }

    override fun onSuccess(value: T) {
    }

    override fun onError(e: Throwable) {
        Log.w("MaybeObserverAdapter", "Stream error", e)
    }

    override fun onComplete() {
    }
}
