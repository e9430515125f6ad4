/*
 * Exposes the current user id, fetched fresh from the repository on every read.
 */
package user

/**
 * The signed-in user's id for requests that name the user (a flip's "userid"), read from the
 * [UserRepository] on each use.
 */
class UserInfoProvider(private val userRepository: UserRepository) {
    val userId: String?
        get() = userRepository.getCurrentUserId()
}
