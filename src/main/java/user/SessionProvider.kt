/*
 * Builds the user repository from the session preferences and the sync callback; each call makes a
 * new instance.
 */
package user

import android.content.Context
import android.content.SharedPreferences

/**
 * Provides the graph's [UserRepository] (binding 6) on the session preferences, with the function
 * that syncs the user with the server.
 */
object SessionProvider {
    @JvmStatic
    fun provide(context: Context, sessionPreferences: SharedPreferences, syncUser: () -> Unit): UserRepository =
        UserRepository(sessionPreferences, syncUser)
}
