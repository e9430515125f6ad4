/*
 * Converts server durations given in seconds to milliseconds using TimeUnit.
 */
package flipboard.util

import java.util.concurrent.TimeUnit

/** Time conversions for durations that the server sends in seconds. */
object TimeUtil {
    /** [seconds] as milliseconds. */
    @JvmStatic
    fun toMillis(seconds: Long): Long = TimeUnit.SECONDS.toMillis(seconds)

    /**
     * Widening to Long before converting avoids Int overflow, so 2_000_000 s gives 2_000_000_000
     * ms.
     */
    @JvmStatic
    fun toMillis(seconds: Int): Long = toMillis(seconds.toLong())
}
