/*
 * Rx Consumer that runs each received Kotlin lambda immediately, on the thread delivering it.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Consumer

internal object ActionInvoker : Consumer<() -> Unit> {
    fun invokeAction(action: () -> Unit) {
        action.invoke()
    }

    override fun accept(action: () -> Unit) {
        invokeAction(action)
    }
}
