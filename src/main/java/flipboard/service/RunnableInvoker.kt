/*
 * Rx Consumer that runs each received Runnable synchronously, on the thread delivering it.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Consumer

internal object RunnableInvoker : Consumer<Runnable> {
    fun runTask(runnable: Runnable) {
        runnable.run()
    }

    override fun accept(r: Runnable) {
        runTask(r)
    }
}
