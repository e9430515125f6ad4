package flipboard.io

/** The network can no longer be used (no connection, or mobile data is turned off). */
class NetworkUnavailableEvent : ConnectionState()
