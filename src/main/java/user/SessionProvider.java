package user;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Builds the app's UserRepository over the session preferences, with the action that syncs the
 * user with the server.
 */
public final class SessionProvider {
    public static UserRepository provide(Context context, SharedPreferences sessionPrefs, Function0<Unit> syncUser) {
        return new UserRepository(sessionPrefs, syncUser);
    }
}
