/*
 * Turns timestamps into display text with Android's DateUtils; each entry point normalises the
 * value through toEpochMillis first, so seconds and milliseconds may be mixed. The config helpers
 * convert with Number.toLong, which drops fractions: toMillis(1.9) gives 1000.
 */
package app.time

import android.content.Context
import android.text.format.DateUtils
import java.util.concurrent.TimeUnit

/**
 * Formats the dates and times shown with items, comments and logs. Timestamps may be given in
 * seconds or in milliseconds since the epoch: values below 10^12 (which as milliseconds would
 * fall in 2001) are taken as seconds.
 */
object DateFormatter {

    private const val SECONDS_LIMIT = 1_000_000_000_000L

    /**
     * Example: 1_500 is below the limit and becomes 1_500_000; a value already above the limit
     * passes through unchanged.
     */
    private fun toEpochMillis(timestamp: Long): Long =
        if (timestamp < SECONDS_LIMIT) TimeUnit.SECONDS.toMillis(timestamp) else timestamp

    /** "5 minutes ago" style text; with [abbreviated] the short form ("5 min. ago"). */
    @JvmStatic
    fun formatRelative(timestamp: Long, context: Context, abbreviated: Boolean): String {
        val flags = if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0
        // With MINUTE_IN_MILLIS as the smallest unit, a span of 40 seconds is counted in minutes
        // (0), never in seconds.
        return DateUtils.getRelativeTimeSpanString(
            toEpochMillis(timestamp),
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS,
            flags
        ).toString()
    }

    /**
     * The date of an item: relative within the last week ("3 hours ago"), the calendar date
     * beyond that.
     */
    @JvmStatic
    @JvmOverloads
    fun formatDate(timestamp: Long, context: Context, abbreviated: Boolean = true): String {
        val millis = toEpochMillis(timestamp)
        // Future timestamps give a negative difference and so always take the relative form ("in 2
        // hours"); a timestamp exactly one week old already gets the calendar date.
        if (System.currentTimeMillis() - millis < DateUtils.WEEK_IN_MILLIS) {
            // Passes the raw timestamp on; formatRelative normalises it again, to the same value.
            return formatRelative(timestamp, context, abbreviated)
        }
        var flags = DateUtils.FORMAT_SHOW_DATE
        if (abbreviated) flags = flags or DateUtils.FORMAT_ABBREV_MONTH
        return DateUtils.formatDateTime(context, millis, flags)
    }

    /** Same as [formatDate]. */
    @JvmStatic
    fun format(timestamp: Long, context: Context, abbreviated: Boolean): String =
        formatDate(timestamp, context, abbreviated)

    /** Date and time of day, for places where the exact moment matters (logs, comments). */
    @JvmStatic
    @JvmOverloads
    fun formatTimestamp(timestamp: Long, context: Context, abbreviated: Boolean = false): String {
        // Date and time are always both shown; abbreviated shortens the names, and unlike
        // formatDate it defaults to off.
        var flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
        if (abbreviated) flags = flags or DateUtils.FORMAT_ABBREV_ALL
        return DateUtils.formatDateTime(context, toEpochMillis(timestamp), flags)
    }

    /** A delay from the config, given in seconds, in milliseconds. */
    @JvmStatic
    fun toMillis(seconds: Number): Long = TimeUnit.SECONDS.toMillis(seconds.toLong())

    /** The ad refresh interval from the config (already in milliseconds) as a Long. */
    @JvmStatic
    fun toRefreshInterval(milliseconds: Number): Long = milliseconds.toLong()
}

/** This timestamp as an item date; see [DateFormatter.formatDate]. */
fun Long.format(context: Context): String = DateFormatter.formatDate(this, context)
