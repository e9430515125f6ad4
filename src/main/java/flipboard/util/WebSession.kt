/*
 * Turns the web view client's page callbacks into enter and exit events for time spent away from
 * the item's page. One visit runs from enterWeb to exitWeb. While the screen is in the foreground,
 * each timed stretch starts at enterWeb or resume and ends at exitWeb or pause, where it is added
 * to both the visit total and the session total. pause and resume must follow the screen's
 * lifecycle, otherwise background time is counted.
 */
package flipboard.util

import android.os.SystemClock

/**
 * One visit of an item's page in the detail web view. It tells its [Listener] each page address
 * that loads, and times the stretches the reader spends on pages away from the item's own page
 * ("the web"): entering the web, leaving it with the time spent there, and the total of that time
 * while the screen was in the foreground.
 */
class WebSession(private val listener: Listener) : ArticleWebViewClient.PageListener {

    interface Listener {
        /** A page started loading; [isOriginalUrl] when it is the item's own page. */
        fun onUrlChanged(url: String, isOriginalUrl: Boolean)

        /** The item's page finished loading; [isReaderDocumentValid] when it can be read in reader mode. */
        fun onReaderDocumentChecked(isReaderDocumentValid: Boolean)

        /** The reader followed a link away from the item's page. */
        fun onWebEnter()

        /** The reader came back to the item's page (or left the screen) after [timeSpent] ms on the web. */
        fun onWebExit(timeSpent: Long)
    }

    /**
     * Guards enterWeb and exitWeb so that repeated loads neither restart a visit nor report the
     * same exit twice.
     */
    private var inWeb = false
    private var paused = false
    /**
     * Start of the running stretch on the elapsedRealtime clock. resume moves it to the current
     * time, so time spent in the background is not counted.
     */
    private var webStartedAt = 0L
    /**
     * Web time of the current visit only. It is cleared when a visit starts and is the value
     * passed to onWebExit.
     */
    private var webTimeMillis = 0L
    /**
     * Sum of all finished stretches over every visit in the session. It is never reset.
     */
    private var activeMillis = 0L

    /** Time spent on the web, in the foreground, over the whole session. */
    fun activeTimeMillis(): Long = activeMillis + currentStretch()

    /**
     * The running stretch is 0 when not on the web or when paused. Example: entered at 10_000, now
     * 13_500, gives 3_500 ms.
     */
    private fun currentStretch(): Long =
        if (inWeb && !paused) SystemClock.elapsedRealtime() - webStartedAt else 0L

    override fun onPageLoading(url: String, skippedRedirect: Boolean) {
        // The client passes true when the page was reached from the item's own addresses.
        listener.onUrlChanged(url, skippedRedirect)
        // A load from the item's own addresses ends the visit, and any other load starts one. Both
        // calls do nothing when the state already matches, so a chain of web pages fires
        // onWebEnter only once.
        if (skippedRedirect) {
            exitWeb()
        } else {
            enterWeb()
        }
    }

    /**
     * An offsite load starts a visit like a non-item page does, but no URL change is reported.
     */
    override fun onOffsiteLoad() {
        enterWeb()
    }

    override fun onTimeRecorded(recordedTimeMs: Long) {
    }

    override fun onStatusChanged(closeButton: Boolean) {
    }

    /** The item's page has loaded; [valid] tells whether it has an article to show in reader mode. */
    fun onReaderDocumentChecked(valid: Boolean) {
        listener.onReaderDocumentChecked(valid)
    }

    private fun enterWeb() {
        if (inWeb) {
            return
        }
        inWeb = true
        // Clearing here is what makes onWebExit report one visit and not the running total.
        webTimeMillis = 0L
        webStartedAt = SystemClock.elapsedRealtime()
        listener.onWebEnter()
    }

    private fun exitWeb() {
        if (!inWeb) {
            return
        }
        // The stretch must be read before inWeb becomes false, because currentStretch returns 0
        // after that. Example: 2_000 ms on the web, pause, resume, then 1_000 ms more and exit
        // reports 3_000. An exit while paused adds 0, since the time before the pause was already
        // added.
        val stretch = currentStretch()
        webTimeMillis += stretch
        activeMillis += stretch
        inWeb = false
        listener.onWebExit(webTimeMillis)
    }

    /** The screen went to the background: the web time stops. */
    fun pause() {
        if (paused) {
            return
        }
        // A pause while not on the web adds 0 and only marks the session as paused.
        val stretch = currentStretch()
        webTimeMillis += stretch
        activeMillis += stretch
        paused = true
    }

    /** The screen is back in the foreground: the web time goes on. */
    fun resume() {
        if (!paused) {
            return
        }
        paused = false
        // Restarting the stretch now means the whole background gap is left out of both totals.
        webStartedAt = SystemClock.elapsedRealtime()
    }
}
