/*
 * Holds a process-wide enabled flag that enable() sets to true unless CrashGuard reports this
 * class as crashing; any throwable raised while enabling goes to CrashGuard instead of
 * propagating.
 */
package topics

import instrument.CrashGuard
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object GpsTopicsManager {
    private val TAG = GpsTopicsManager::class.java.toString()
    private val executor by lazy { Executors.newCachedThreadPool() }

    private val enabled = AtomicBoolean(false)

    @JvmStatic
    fun enable() {
        if (CrashGuard.isCrashing(GpsTopicsManager::class.java)) return
        try {
            enabled.set(true)
        } catch (e: Throwable) {
            CrashGuard.handleThrowable(e, GpsTopicsManager::class.java)
        }
    }
}
