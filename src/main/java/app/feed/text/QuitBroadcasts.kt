package app.feed.text

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/** Closes the app's screens, for example when the PIN that guards the app was not entered. */
object QuitBroadcasts {

    /** Action of the in-app broadcast that tells open screens to close. */
    const val ACTION_QUIT = "flipboard.app.action.QUIT"

    /**
     * Broadcasts [ACTION_QUIT] inside the app and closes the task of the activity that [context]
     * belongs to.
     */
    @JvmStatic
    fun sendQuitBroadcast(context: Context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ACTION_QUIT))
        var current: Context? = context
        while (current is ContextWrapper && current !is Activity) {
            current = current.baseContext
        }
        (current as? Activity)?.finishAffinity()
    }
}
