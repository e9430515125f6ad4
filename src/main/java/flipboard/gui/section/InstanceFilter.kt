package flipboard.gui.section

import flipboard.service.SectionUserScope
import io.reactivex.rxjava3.functions.Predicate

/**
 * Lets through only SectionUserScope values.
 */
object InstanceFilter : Predicate<Any> {
    override fun test(it: Any): Boolean {
        return it is SectionUserScope
    }
}
