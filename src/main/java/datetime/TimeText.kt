/*
 * Turns server timestamps into milliseconds and moments into display text through DateFormatter. A
 * timestamp of 1_700_000_000 is below the limit, so it is read as seconds and becomes
 * 1_700_000_000_000 ms. A value already at or above 10^12 passes through unchanged.
 */
package datetime

import android.content.Context
import app.time.DateFormatter
import java.util.concurrent.TimeUnit

/** Values below 10^12 (which as milliseconds would fall in 2001) are taken as seconds. */
private const val SECONDS_LIMIT = 1_000_000_000_000L

/** A server timestamp, in seconds or milliseconds since the epoch, as milliseconds. */
fun toTimeMillis(timestamp: Long): Long =
    if (timestamp < SECONDS_LIMIT) TimeUnit.SECONDS.toMillis(timestamp) else timestamp

/**
 * The short age of a moment ("5 min. ago", or the date beyond a week); with [forceDate] always
 * the date and time.
 */
fun abbreviatedTimeText(timeMillis: Long, context: Context, forceDate: Boolean): String =
    if (forceDate) {
        DateFormatter.formatTimestamp(timeMillis, context, true)
    } else {
        DateFormatter.formatDate(timeMillis, context, true)
    }
