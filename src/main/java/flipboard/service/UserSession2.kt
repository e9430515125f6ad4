/*
 * Scopes a UserSession through UserScope, with no state or members of its own.
 */
package flipboard.service

class UserSession2(user: UserSession) : UserScope(user)
