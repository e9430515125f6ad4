/*
 * Rx predicate that passes only flip events whose type is FLIP_STARTED and drops every other type.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Predicate

import flipboard.app.flipping.FlipUtil

internal object FlipStartedFilter : Predicate<FlipUtil.FlipEvent> {
    override fun test(event: FlipUtil.FlipEvent): Boolean {
        return event.type == FlipUtil.FlipEventType.FLIP_STARTED
    }
}
