/*
 * Reads the user id from the manager's session and mirrors it into the session preferences;
 * refresh runs the injected sync on the IO dispatcher, then records the id and the time.
 */
package user

import android.content.SharedPreferences
import flipboard.service.FlipboardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The signed-in user as the newer screens see it: the user's id, taken from the manager's user
 * session and kept in the session preferences with the time of the last refresh, and a refresh
 * that syncs the user's state with the server (the sync function of AppModule.provideUserSyncer).
 */
class UserRepository(
    private val sessionPreferences: SharedPreferences,
    private val syncUser: () -> Unit,
) {
    /** The id of the signed-in user ("0" for the anonymous user). */
    fun getCurrentUserId(): String? {
        val uid = FlipboardManager.instance.user.uid
        // Writes only when the stored id differs, so repeated reads cost no preference write; a
        // null uid is returned but never stored.
        if (uid != null && sessionPreferences.getString(KEY_USER_ID, null) != uid) {
            sessionPreferences.edit().putString(KEY_USER_ID, uid).apply()
        }
        return uid
    }

    /** Syncs the user's state with the server, off the main thread. */
    suspend fun refreshUser() {
        // If syncUser throws, withContext rethrows it and the preferences below keep their old
        // values.
        withContext(Dispatchers.IO) {
            syncUser()
        }
        // Runs after the sync returns, so the id written is the one the session holds afterwards.
        sessionPreferences.edit()
            .putString(KEY_USER_ID, FlipboardManager.instance.user.uid)
            .putLong(KEY_LAST_REFRESH, System.currentTimeMillis())
            .apply()
    }

    /** The same refresh, as the commentary screens name it. */
    suspend fun refreshCurrentUser() = refreshUser()

    private companion object {
        const val KEY_USER_ID = "current_user_id"
        const val KEY_LAST_REFRESH = "last_user_refresh"
    }
}
