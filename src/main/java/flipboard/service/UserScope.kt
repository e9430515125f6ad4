/*
 * Sealed base holding a user session; subclasses must share this package and module.
 */
package flipboard.service

sealed class UserScope(val user: UserSession)
