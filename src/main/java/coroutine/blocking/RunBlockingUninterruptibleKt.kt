package coroutine.blocking

import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Runs a [block] of suspending code to completion synchronously, blocking the current thread. Interrupts received
 * while waiting for the block to finish are ignored.
 */
fun <T> runBlockingUninterruptible(block: suspend CoroutineScope.() -> T): T {
    // Clear the current interrupt state.
    Thread.interrupted()
    return runBlocking {
        // The block is launched on this same event loop, so awaiting here lets the loop keep
        // running it.
        val dispatcher = coroutineContext[ContinuationInterceptor]!!
        val result = CompletableDeferred<T>()
        // GlobalScope detaches the block from runBlocking, so an interrupt that cancels the waiter
        // does not cancel the block.
        GlobalScope.launch(
            dispatcher,
            start = CoroutineStart.UNDISPATCHED
        ) {
            // Exceptions are stored in the deferred and rethrown to the caller by getCompleted.
            result.completeWith(runCatching { block() })
        }
        // An interrupt during await throws InterruptedException; the loop retries until the block
        // has finished.
        while (!result.isCompleted) {
            try {
                return@runBlocking runBlocking(dispatcher) {
                    result.await()
                }
            } catch (e: InterruptedException) {
                // Keep waiting until the block has finished.
            }
        }
        result.getCompleted()
    }
}
