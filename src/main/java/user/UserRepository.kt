package user

import android.content.SharedPreferences
import androidx.core.content.edit
import flipboard.service.FlipboardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The signed-in user as the view models see it: the current user id, and a refresh of the user's
 * data from the server. The id and the time of the last refresh are kept in the session
 * preferences, so the id is known before FlipboardManager has loaded its user.
 */
class UserRepository(
    private val sessionPrefs: SharedPreferences,
    private val syncUser: () -> Unit,
) {
    /** The current user's id ("0" for the anonymous user). */
    fun getCurrentUserId(): String {
        val uid = FlipboardManager.instance.user.uid
        if (uid != null) {
            if (sessionPrefs.getString(KEY_USER_ID, null) != uid) {
                sessionPrefs.edit { putString(KEY_USER_ID, uid) }
            }
            return uid
        }
        return sessionPrefs.getString(KEY_USER_ID, null) ?: "0"
    }

    /** Syncs the user's data (accounts, magazines, state) with the server, off the main thread. */
    suspend fun refreshUser() {
        withContext(Dispatchers.IO) {
            syncUser()
            sessionPrefs.edit {
                putString(KEY_USER_ID, FlipboardManager.instance.user.uid)
                putLong(KEY_LAST_REFRESH, System.currentTimeMillis())
            }
        }
    }

    /** Same as [refreshUser]. */
    suspend fun refreshCurrentUser() = refreshUser()

    private companion object {
        const val KEY_USER_ID = "user_id"
        const val KEY_LAST_REFRESH = "user_last_refresh_time"
    }
}
