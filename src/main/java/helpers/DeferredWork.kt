/*
 * A thread-safe FIFO queue: posting can come from any thread, and run drains the queue on the
 * thread that calls it.
 */
package helpers

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Work that should not compete with opening the first article: it is queued with [post] and run,
 * in the order posted, by [run] once an article screen has been created.
 */
object DeferredWork {
    private val pending = ConcurrentLinkedQueue<() -> Unit>()

    /** Queues [work] for the next [run]. */
    @JvmStatic
    fun post(work: () -> Unit) {
        pending.add(work)
    }

    /** Runs (and drops) everything queued so far, on the calling thread. */
    @JvmStatic
    fun run() {
        while (true) {
            // Work posted during run is also run in this loop, since polling continues until the
            // queue is empty. An exception from one item stops the loop and leaves the rest
            // queued.
            val work = pending.poll() ?: return
            work()
        }
    }
}
