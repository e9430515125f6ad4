package flipboard.service

/**
 * Emitted after the user's list of muted source domains changed, so what is shown from those
 * domains can be looked at again.
 */
class UnmuteSourceDomainsTask(user: UserSession) : UserScope(user)
