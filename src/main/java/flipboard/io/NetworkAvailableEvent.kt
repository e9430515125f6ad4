package flipboard.io

/** The network can be used again; [isWifi] tells whether it is a wifi connection. */
class NetworkAvailableEvent(val isWifi: Boolean) : ConnectionState()
