package user;

/**
 * Builds the UserInfoProvider over the app's one UserRepository.
 */
public final class UserInfoProviderFactory {
    public static UserInfoProvider provide(UserRepository userRepository) {
        return new UserInfoProvider(userRepository);
    }
}
