/*
 * Records the last signed-in uid in shared preferences and can log a login event.
 */
package session

import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/** The signed-in sessions of this install. */
object SessionManager {
    private const val PREF_LAST_LOGIN_UID = "pref_last_login_uid"

    /**
     * [uid] signed in: remembered as the last account of this install, and reported once as a
     * login when [report] is set.
     */
    fun onLogin(uid: String?, report: Boolean) {
        // apply() writes in the background. Following SharedPreferences, a null uid removes the
        // stored key.
        FlipboardManager.instance.sharedPreferences.edit().putString(PREF_LAST_LOGIN_UID, uid).apply()
        // When report is false, only the uid is stored.
        if (report) {
            UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.app)
                .set(UsageEvent.CommonEventData.type, "login")
                .submit()
        }
    }
}
