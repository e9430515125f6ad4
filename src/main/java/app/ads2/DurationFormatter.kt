package app.ads2

import android.text.format.DateUtils

/** Writes a media item's length for display, as "M:SS" or "H:MM:SS". */
object DurationFormatter {

    /** [seconds] of play time, as the clock-style text shown next to a video or an audio item. */
    @JvmStatic
    fun format(seconds: Long): String = DateUtils.formatElapsedTime(seconds)
}
