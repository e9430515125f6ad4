/*
 * Shares sign-up state between screens. Sign-in results go out as LoginEvent subclasses on
 * eventBus, and two boolean flags are kept in FlipboardManager's shared preferences.
 */
package login

import app.rx.EventSubject
import flipboard.service.FlipboardManager

/** What a finished sign-in did: signed into an account that was there, or made a new one. */
sealed class LoginEvent

/** The user signed into an account that existed before. */
class ExistingAccountLoginEvent : LoginEvent()

/** The user made a new account. */
class AccountCreatedEvent : LoginEvent()

/**
 * The state of signing up across screens: the sign-ins finished ([eventBus]), and whether the new
 * account's details (name, username, picture) are still to be filled in.
 */
object LoginManager {
    private const val PREF_PENDING_ACCOUNT_DETAILS = "pref_pending_account_details"
    private const val PREF_ACCOUNT_STEP_DONE = "pref_first_launch_account_step_done"

    /** Every finished sign-in, for the screens that refresh for the new account. */
    val eventBus = EventSubject<LoginEvent>()

    /**
     * An account was made but the details page was left before its details were sent: the login
     * screen opens on the details page again.
     */
    fun shouldShowDetailsInput(): Boolean {
        val manager = FlipboardManager.instance
        // Both conditions must hold, so a logged-out user never sees the details page even if the
        // flag was left set. The flag reads as false when it was never written.
        return !manager.user.isNotLoggedIn() && manager.sharedPreferences.getBoolean(PREF_PENDING_ACCOUNT_DETAILS, false)
    }

    /** The account step of the first launch is done: the account exists. */
    fun completeAccountStep() {
        // apply writes to disk in the background, but the in-memory preferences hold true at once,
        // so a read right after returns it.
        FlipboardManager.instance.sharedPreferences.edit().putBoolean(PREF_ACCOUNT_STEP_DONE, true).apply()
    }
}
