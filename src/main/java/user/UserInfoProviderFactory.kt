/*
 * Wraps a repository in a new user-id provider on each call.
 */
package user

/**
 * Provides the graph's [UserInfoProvider] (binding 20) on the [UserRepository].
 */
object UserInfoProviderFactory {
    @JvmStatic
    fun provide(userRepository: UserRepository): UserInfoProvider = UserInfoProvider(userRepository)
}
