package flipboard.service

/**
 * A UserService bound to a UserSession; it adds no members.
 */
class AccountUserService(user: UserSession) : UserService(user)
