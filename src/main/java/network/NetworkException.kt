package network

import java.io.IOException

/** A request that failed in the network (no connection, timeout, broken transfer). */
open class NetworkException(message: String? = null, cause: Throwable? = null) : IOException(message, cause)
