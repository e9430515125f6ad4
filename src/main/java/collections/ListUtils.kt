/*
 * Two static helpers for hand-written copy loops: a size hint for presizing the target list, and a
 * thrower for an index that overflowed.
 */
package collections

/**
 * Helpers for loops that copy an [Iterable] by hand.
 */
object ListUtils {

    /**
     * The number of elements when [iterable] is a [Collection] (so a list can be sized up front),
     * else [default].
     */
    @JvmStatic
    fun sizeOrDefault(iterable: Iterable<*>, default: Int): Int {
        // Only a Collection knows its size without iterating; any other Iterable gets the caller's
        // guess.
        return if (iterable is Collection<*>) iterable.size else default
    }

    /**
     * Fails a loop whose running index passed [Int.MAX_VALUE] and wrapped to a negative value.
     */
    @JvmStatic
    fun throwIndexOverflow(): Nothing {
        throw ArithmeticException("Index overflow has happened.")
    }
}
