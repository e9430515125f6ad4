package flap.results

/**
 * Why a load failed. [throwable] is the underlying exception, when there is one.
 */
abstract class LoadError(val throwable: Throwable? = null) {
    /** Anything not covered by a more specific error. */
    class Unknown(throwable: Throwable? = null) : LoadError(throwable)

    /** The request did not get through (no connection, timeout, DNS, TLS). */
    class NetworkError(throwable: Throwable? = null) : LoadError(throwable)

    /** The server is down for maintenance. */
    class Maintenance : LoadError()
}
