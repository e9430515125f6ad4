/*
 * Adds nothing beyond the user session handed to UserScope.
 */
package flipboard.service

class PlainUserRequest(user: UserSession) : UserScope(user)
