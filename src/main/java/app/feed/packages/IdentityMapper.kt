package app.feed.packages

import cd.f_2

/**
 * Passes each element through unchanged.
 */
object IdentityMapper : f_2<Any, Any> {
    /**
     * Returns the same reference, so the element is not copied.
     */
    override fun apply(it: Any): Any = it
}
