/*
 * Holds two unrelated helpers: clock text for a media length, and the current time as a shifted
 * millisecond count.
 */
package app.ads2

import android.text.format.DateUtils
import java.util.TimeZone

/** Writes a media item's length for display, as "M:SS" or "H:MM:SS". */
object DurationFormatter {

    /** [seconds] of play time, as the clock-style text shown next to a video or an audio item. */
    @JvmStatic
    fun format(seconds: Long): String = DateUtils.formatElapsedTime(seconds)

    /**
     * The device's wall-clock time now, in milliseconds: the current time shifted by the time zone's
     * offset, as the "localTime" of the favorites requests.
     */
    @JvmStatic
    fun formatted(): Long {
        val now = System.currentTimeMillis()
        // The offset is taken for this instant, so daylight saving counts: at UTC+2 the result is
        // 7,200,000 ms ahead of currentTimeMillis.
        return now + TimeZone.getDefault().getOffset(now)
    }
}
