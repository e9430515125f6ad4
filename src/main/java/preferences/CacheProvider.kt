/*
 * Opens the app-private preferences file of the user session.
 */
package preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * Provides the preferences of the user session (binding 7), where the UserRepository keeps the
 * signed-in user's id and the time of the last refresh.
 */
object CacheProvider {
    /**
     * Renaming the file loses the stored session values, since a new name opens a new, empty file.
     */
    private const val FILE_NAME = "user_session"

    @JvmStatic
    fun provide(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
}
