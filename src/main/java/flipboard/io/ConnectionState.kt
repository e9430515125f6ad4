package flipboard.io

/**
 * Parent type of the events sent on the monitor's state stream.
 */
sealed class ConnectionState {
    /** True for the event that says the network is usable again. */
    val isConnected: Boolean
        get() = this is NetworkAvailableEvent
}
