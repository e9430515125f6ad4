/*
 * Declares one callback through which every ATS library event is passed.
 */
package app.callbacks

import com.selmemex.ats.model.LREvent

/**
 * Receives the ATS library's life-cycle events (loading, ready, sync results, reset...).
 */
interface LegacyCallback {
    fun onEvent(event: LREvent)
}
