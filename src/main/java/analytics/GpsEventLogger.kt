package analytics

import Qd.c_2
import android.content.Context
import android.os.Bundle
import k5.M_2

class GpsEventLogger(context: Context) {

    private val analytics: M_2 = M_2(context)

    private fun isGpsEvent(eventName: String?): Boolean {
        return eventName?.startsWith("gps") ?: false
    }

    fun logEvent(eventName: String?, parameters: Bundle?) {
        // A null name never passes isGpsEvent, so only names starting with "gps" are logged, and
        // only in processes inside the sample.
        if (sampleEnabled && isGpsEvent(eventName)) {
            analytics.g(eventName, parameters)
        }
    }

    /**
     * The sample flag is read once when the class loads, so every logger in the same process makes
     * the same choice.
     */
    companion object {
        // Decided once per process: only a small random sample logs these events
        private val sampleEnabled = c_2.a.c() <= 1.0E-4
    }
}
