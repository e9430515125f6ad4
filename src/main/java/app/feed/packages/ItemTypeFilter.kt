package app.feed.packages

import app.math.AnalyticsSession
import cd.h_2

/**
 * Lets through only item events.
 */
internal object ItemTypeFilter : h_2<AnalyticsSession.Event> {
    /**
     * Subclasses of Event.Item pass too; every other event type is dropped.
     */
    override fun test(it: AnalyticsSession.Event): Boolean = it is AnalyticsSession.Event.Item
}
