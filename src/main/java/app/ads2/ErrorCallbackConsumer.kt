package app.ads2

import io.reactivex.rxjava3.functions.Consumer

/** Consumer that invokes an optional error callback on fetch failure. */
internal class ErrorCallbackConsumer(private val callback: ((Throwable) -> Unit)?) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // With a null callback the error is dropped without notice.
        callback?.invoke(t)
    }
}
