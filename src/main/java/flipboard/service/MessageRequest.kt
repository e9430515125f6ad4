/*
 * A UserScope built from a user session that adds no fields of its own.
 */
package flipboard.service

class MessageRequest(user: UserSession) : UserScope(user)
