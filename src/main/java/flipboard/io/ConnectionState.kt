package flipboard.io

/**
 * Parent type of the events sent on the monitor's state stream.
 */
sealed class ConnectionState
