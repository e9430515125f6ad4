/*
 * Usable as an RxJava filter; the is-check also accepts subtypes of SectionUserScope.
 */
package flipboard.gui.section

import flipboard.service.SectionUserScope
import io.reactivex.rxjava3.functions.Predicate

/**
 * Lets through only SectionUserScope values.
 */
object InstanceFilter : Predicate<Any> {
    override fun test(value: Any): Boolean {
        return value is SectionUserScope
    }
}
