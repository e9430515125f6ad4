/*
 * Accepts only flip events whose type is FLIP_STARTED, as an RxJava filter predicate.
 */
package flipboard.gui

import io.reactivex.rxjava3.functions.Predicate
import flipboard.app.flipping.FlipUtil

/**
 * Filters for flip-started events.
 */
internal object FlipStartedPredicate : Predicate<FlipUtil.FlipEvent> {
    override fun test(flipEvent: FlipUtil.FlipEvent): Boolean {
        return flipEvent.type == FlipUtil.FlipEventType.FLIP_STARTED
    }
}
