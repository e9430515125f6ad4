/*
 * Rx predicate that passes only events that are AnalyticsSession.Event.Item, including subclasses,
 * and drops every other event.
 */
package app.feed.packages

import app.math.AnalyticsSession
import io.reactivex.rxjava3.functions.Predicate

/**
 * Lets through only item events.
 */
internal object ItemTypeFilter : Predicate<AnalyticsSession.Event> {
    override fun test(it: AnalyticsSession.Event): Boolean = it is AnalyticsSession.Event.Item
}
