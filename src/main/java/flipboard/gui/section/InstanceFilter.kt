package flipboard.gui.section

import flipboard.service.SectionUserScope
import io.reactivex.rxjava3.functions.Predicate

/**
 * Lets through only SectionUserScope values, whatever their type argument.
 */
object InstanceFilter : Predicate<Any> {
    override fun test(it: Any): Boolean {
        return it is SectionUserScope<*>
    }
}
