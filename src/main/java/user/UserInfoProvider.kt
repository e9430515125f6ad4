package user

/**
 * The current user's id, for requests that name the user (flips, comments).
 */
class UserInfoProvider(private val userRepository: UserRepository) {
    val userId: String
        get() = userRepository.getCurrentUserId()
}
