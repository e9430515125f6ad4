package flipboard.service

/**
 * A UserService bound to a UserSession, sent when one of the user's accounts is saved.
 */
class AccountUserService(user: UserSession) : UserService(user) {
    companion object {
        /** The user events ([UserSession.events]), where the account events arrive. */
        @JvmStatic
        fun events() = UserSession.events()
    }
}
