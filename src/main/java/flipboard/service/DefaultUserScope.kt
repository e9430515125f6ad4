/*
 * A UserScope carrying only the user session, with no section attached.
 */
package flipboard.service

class DefaultUserScope(user: UserSession) : UserScope(user)
