/*
 * User-scoped request holding only the user; internal constructor limits creation.
 */
package flipboard.service

class UserRequest internal constructor(user: UserSession) : UserScope(user)
