/*
 * Subclass of IllegalStateException, so handlers for IllegalStateException also catch it.
 */
package flipboard.service

class InvalidStateError(message: String) : IllegalStateException(message)
