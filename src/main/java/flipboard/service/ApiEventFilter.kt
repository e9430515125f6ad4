/*
 * Rx Predicate that lets through only ConnectionState values that are NetworkAvailableEvent, so a
 * filtered stream drops every other connection event.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Predicate
import flipboard.io.ConnectionState
import flipboard.io.NetworkAvailableEvent

internal object ApiEventFilter : Predicate<ConnectionState> {
    fun acceptsEvent(event: ConnectionState): Boolean {
        return event is NetworkAvailableEvent
    }

    override fun test(event: ConnectionState): Boolean {
        return acceptsEvent(event)
    }
}
