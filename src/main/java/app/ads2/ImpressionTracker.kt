/*
 * setActive drives everything: it ignores repeated states, records a start time on activation and
 * reports the elapsed time on deactivation. The impression flag is set once and never cleared, so
 * a tracker reports at most one impression in its lifetime.
 */
package app.ads2

import android.os.SystemClock
import android.view.View

/**
 * Follows the active state of an ad view for its [ImpressionListener]: the first time the view becomes
 * active the impression is reported, each time it stops being active the time it was active is reported,
 * and when the view (if the listener is one) is detached from its window, a running active period is
 * closed and the listener is told.
 */
class ImpressionTracker(private val listener: ImpressionListener) {

    interface ImpressionListener {
        /** The view was active for [timeSpentMillis] and is not any more. */
        fun onTimeSpent(timeSpentMillis: Long)

        /** The view became active for the first time. */
        fun onImpression() {}

        /** The view became active (each time, after [onImpression] the first time). */
        fun onResume() {}

        /** The view was detached from its window. */
        fun onDetached() {}
    }

    /** When the current active period started (elapsed realtime), or -1 while inactive. */
    private var activeSince = -1L
    private var impressionReported = false

    /**
     * Detach is watched only when the listener is itself a View. For any other listener, an active
     * period stays open until setActive(false) is called.
     */
    init {
        (listener as? View)?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit

            override fun onViewDetachedFromWindow(v: View) {
                // Closing the period first means that onTimeSpent, when due, reaches the listener
                // before onDetached.
                setActive(false)
                listener.onDetached()
            }
        })
    }

    val isActive: Boolean
        get() = activeSince >= 0

    fun setActive(active: Boolean) {
        // Repeated calls with the same state do nothing, so time is never reported twice for one
        // period.
        if (active == isActive) {
            return
        }
        if (active) {
            // elapsedRealtime keeps counting during sleep and ignores wall-clock changes.
            activeSince = SystemClock.elapsedRealtime()
            if (!impressionReported) {
                impressionReported = true
                listener.onImpression()
            }
            listener.onResume()
        } else {
            // Example: active at 10,000 ms and inactive at 12,500 ms reports 2,500 ms.
            val timeSpentMillis = SystemClock.elapsedRealtime() - activeSince
            activeSince = -1L
            listener.onTimeSpent(timeSpentMillis)
        }
    }

    /** Same as [setActive], for callers that follow the view's visibility. */
    fun setVisible(visible: Boolean) = setActive(visible)

    /** Same as [setActive], for callers that forward their active-state changes. */
    fun onActiveChanged(active: Boolean) = setActive(active)
}
