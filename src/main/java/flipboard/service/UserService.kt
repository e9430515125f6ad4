package flipboard.service

/**
 * An event on [UserSession.taskQueue] about the user's service accounts: one was saved
 * ([AccountUserService]) or the user's services were replaced by the server's list
 * ([SessionUserService]).
 */
abstract class UserService(user: UserSession) : UserScope(user)

/** [UserService] under the name screens filter the events by. */
typealias UserServiceEvent = UserService
