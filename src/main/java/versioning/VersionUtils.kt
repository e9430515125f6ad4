/*
 * Compares dotted version names numerically, keeping the leading digits of each part, and derives
 * an at-least test from the comparison.
 */
package versioning

/**
 * Compares dotted version names ("4.3.37") part by part as numbers; missing parts count as 0 and
 * anything after a part's digits ("37-beta") is ignored.
 */
object VersionUtils {

    /**
     * Parts with no leading digits, or too many to fit an Int, become 0, so every part is a
     * non-negative Int.
     */
    private fun parts(version: String): List<Int> =
        version.trim().split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }

    /** Negative, zero or positive as [a] is older than, the same as or newer than [b]. */
    @JvmStatic
    fun compare(a: String, b: String): Int {
        val left = parts(a)
        val right = parts(b)
        for (i in 0 until maxOf(left.size, right.size)) {
            // Both sides are non-negative, so the difference cannot overflow; example:
            // compare("4.10", "4.9") returns 1 and compare("4.3", "4.3.0") returns 0.
            val difference = left.getOrElse(i) { 0 } - right.getOrElse(i) { 0 }
            if (difference != 0) {
                return difference
            }
        }
        return 0
    }

    /** Whether [version] is [minimum] or newer. */
    @JvmStatic
    fun isAtLeast(version: String, minimum: String): Boolean = compare(version, minimum) >= 0
}
