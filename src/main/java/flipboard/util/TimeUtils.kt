/*
 * Converts config durations given in seconds to milliseconds using TimeUnit.
 */
package flipboard.util

import java.util.concurrent.TimeUnit

/** Time conversions for durations that the config gives in seconds. */
object TimeUtils {
    /** [seconds] as milliseconds. */
    @JvmStatic
    fun secondsToMillis(seconds: Long): Long = TimeUnit.SECONDS.toMillis(seconds)

    /**
     * Widening first keeps the result exact, so 3_000_000 s gives 3_000_000_000 ms, which is more
     * than an Int can hold.
     */
    @JvmStatic
    fun secondsToMillis(seconds: Int): Long = secondsToMillis(seconds.toLong())
}
