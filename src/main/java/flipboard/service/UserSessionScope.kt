package flipboard.service

/**
 * Emitted when an account was removed from the user session (the user signed out of that
 * service), so lists of the user's services are rebuilt.
 */
class UserSessionScope(user: UserSession) : UserScope(user)
