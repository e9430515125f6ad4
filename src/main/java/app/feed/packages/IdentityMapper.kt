package app.feed.packages

import io.reactivex.rxjava3.functions.Function

/**
 * Passes each element through unchanged.
 */
object IdentityMapper : Function<Any, Any> {
    /**
     * Returns the same reference, so the element is not copied.
     */
    override fun apply(it: Any): Any = it
}
