package flipboard.service

import cd.e_2

/**
 * Adapts a Runnable to the consumer interface by running it on accept.
 */
internal object RunnableInvoker : e_2<Runnable> {
    fun runTask(runnable: Runnable) {
        runnable.run()
    }

    override fun accept(r: Runnable) {
        runTask(r)
    }
}
