/*
 * Function object that ignores its argument and always returns null.
 */
package app.flip.compose

object NullResultLambda : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
