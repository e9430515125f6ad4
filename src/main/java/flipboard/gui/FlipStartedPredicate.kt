package flipboard.gui

import cd.h_2
import flipboard.app.flipping.FlipUtil

/**
 * Filters for flip-started events.
 */
internal object FlipStartedPredicate : h_2<FlipUtil.FlipEvent> {
    /**
     * Lets through only FLIP_STARTED events.
     */
    override fun test(flipEvent: FlipUtil.FlipEvent): Boolean {
        return flipEvent.type == FlipUtil.FlipEventType.FLIP_STARTED
    }
}
