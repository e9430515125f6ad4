/*
 * Forwards only events whose names start with "gps" to the app-events logger, and only in
 * processes that passed the one-time random sample check; every other call is silently dropped.
 */
package analytics

import kotlin.random.Random
import android.content.Context
import android.os.Bundle
import com.facebook.appevents.InternalAppEventsLogger

class GpsEventLogger(context: Context) {

    private val analytics: InternalAppEventsLogger = InternalAppEventsLogger(context)

    private fun isGpsEvent(eventName: String?): Boolean {
        // A null name gives false, so an event with a null name is never logged.
        return eventName?.startsWith("gps") ?: false
    }

    fun logEvent(eventName: String?, parameters: Bundle?) {
        if (sampleEnabled && isGpsEvent(eventName)) {
            analytics.logEvent(eventName, parameters)
        }
    }

    companion object {
        // Decided once per process: only a small random sample logs these events
        private val sampleEnabled = Random.Default.nextDouble() <= 1.0E-4
    }
}
