package flipboard.activities

import android.content.Intent

/**
 * The outcome of the account login screen, handed to the callback of a login started for a
 * result.
 */
class LoginResult(
    /** The activity result code of the login screen. */
    val resultCode: Int,
    /** The login screen finished with RESULT_OK. */
    val isSuccess: Boolean,
    /** Succeeded, and the user is now signed in to a real (not anonymous) account. */
    val isSignedIn: Boolean,
    /** The user logged into an account that existed before, rather than creating one. */
    val loggedIntoExistingAccount: Boolean,
    /** The result data of the login screen, if any. */
    val data: Intent?,
) {
    /** The login screen finished with RESULT_OK. */
    val isSuccessful: Boolean
        get() = isSuccess
}
