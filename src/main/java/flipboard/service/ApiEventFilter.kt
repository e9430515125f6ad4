package flipboard.service

import cd.h_2
import flipboard.io.ConnectionState
import flipboard.io.NetworkAvailableEvent

/**
 * Lets only events reporting that the network is available through.
 */
internal object ApiEventFilter : h_2<ConnectionState> {
    fun acceptsEvent(event: ConnectionState): Boolean {
        return event is NetworkAvailableEvent
    }

    override fun test(event: ConnectionState): Boolean {
        return acceptsEvent(event)
    }
}
