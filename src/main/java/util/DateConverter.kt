/*
 * Normalizes server timestamps that arrive in either seconds or milliseconds to milliseconds,
 * using a size threshold to tell them apart.
 */
package util

import java.util.concurrent.TimeUnit

/** Turns the dates of server results into epoch milliseconds. */
object DateConverter {

    /** Values below 10^12 (which as milliseconds would fall in 2001) are taken as seconds. */
    private const val SECONDS_LIMIT = 1_000_000_000_000L

    /** A missing date gives 0, which the screens treat as unknown. */
    fun toMillis(timestamp: Long?): Long = when {
        timestamp == null -> 0L
        // Example: 1_700_000_000 is below the limit and becomes 1_700_000_000_000; negative values
        // also take this branch.
        timestamp < SECONDS_LIMIT -> TimeUnit.SECONDS.toMillis(timestamp)
        else -> timestamp
    }
}
