/*
 * Singleton function that ignores its argument and always returns null.
 */
package commentary

object NullFunction : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
