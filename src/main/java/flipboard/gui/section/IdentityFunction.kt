/*
 * RxJava mapping function that returns each value unchanged, as the same object.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Function

object IdentityFunction : Function<Any, Any> {
    override fun apply(value: Any): Any {
        return value
    }
}
