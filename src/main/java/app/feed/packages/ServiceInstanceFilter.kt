package app.feed.packages

import cd.h_2
import flipboard.service.SectionUserScope

/**
 * Lets through only [SectionUserScope] instances.
 */
object ServiceInstanceFilter : h_2<Any> {
    /**
     * Subclasses of SectionUserScope also pass, since this is an is-check.
     */
    override fun test(it: Any): Boolean = it is SectionUserScope
}
