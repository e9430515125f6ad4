/*
 * Always returns null, whatever argument it receives.
 */
package commentary

object NullLambdaSecond : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
