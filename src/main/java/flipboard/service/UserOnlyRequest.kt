/*
 * A UserScope made only from the given user session, with no further fields.
 */
package flipboard.service

class UserOnlyRequest(user: UserSession) : UserScope(user)
