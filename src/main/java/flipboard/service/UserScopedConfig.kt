package flipboard.service

/**
 * A UserScope bound to the given user session, adding no members.
 */
class UserScopedConfig(user: UserSession): UserScope(user)
