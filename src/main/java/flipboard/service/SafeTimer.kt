/*
 * Timer on a daemon thread named "shared-timer" whose two schedule overloads send any
 * IllegalStateException to one shared failure counter. The first nine failures are logged and
 * dropped, so those tasks never run; the tenth and every later one is rethrown to the caller.
 */
package flipboard.service

import android.util.Log
import flipboard.util.FlipLog
import java.util.Timer
import java.util.TimerTask

/**
 * Timer that ignores [IllegalStateException] thrown while scheduling, until [maxFailures] is reached.
 */
internal class SafeTimer constructor() : Timer("shared-timer", true) {
    /**
     * Never reset, so failures from both overloads add up over the timer's whole lifetime.
     */
    private var failureCount = 0
    private val maxFailures = 10

    private fun handleFailure(e: IllegalStateException) {
        failureCount++
        if (failureCount >= maxFailures) {
            throw e
        } else {
            if (FlipLog.mainLog.isEnabled) {
                Log.w(FlipLog.tag, "ignoring timer exception $failureCount", e)
            }
        }
    }

    override fun cancel() {
        super.cancel()
    }

    override fun schedule(task: TimerTask, delay: Long) {
        try {
            super.schedule(task, delay)
        } catch (e: IllegalStateException) {
            handleFailure(e)
        }
    }

    override fun schedule(task: TimerTask, delay: Long, repeat: Long) {
        try {
            super.schedule(task, delay, repeat)
        } catch (e: IllegalStateException) {
            handleFailure(e)
        }
    }
}
