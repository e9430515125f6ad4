/*
 * A UserService built from a UserSession that adds no members of its own.
 */
package flipboard.service

class SessionUserService(user: UserSession) : UserService(user)
