/*
 * Rx predicate that is true only for objects that are SectionUserScope or a subtype of it.
 */
package app.feed.packages

import io.reactivex.rxjava3.functions.Predicate
import flipboard.service.SectionUserScope

/**
 * Lets through only [SectionUserScope] instances.
 */
object ServiceInstanceFilter : Predicate<Any> {
    override fun test(it: Any): Boolean = it is SectionUserScope
}
