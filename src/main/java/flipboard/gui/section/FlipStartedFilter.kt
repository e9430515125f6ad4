package flipboard.gui.section

import cd.h_2

import flipboard.app.flipping.FlipUtil

/**
 * Lets through only flip-started events.
 */
internal object FlipStartedFilter : h_2<FlipUtil.FlipEvent> {
    override fun test(event: FlipUtil.FlipEvent): Boolean {
        return event.type == FlipUtil.FlipEventType.FLIP_STARTED
    }
}
