/*
 * Handles the user-info result of a login request for ServiceLoginActivity. A successful result
 * completes the login, and an unsuccessful one is raised as an IOException. Errors show a generic
 * login error dialog.
 */
package flipboard.activities

import app.rx.ApiSubscriber
import flipboard.core.R
import flipboard.model.UserInfo
import flipboard.service.DialogHelper
import java.io.IOException

class LoginResultCallback(private val activity: ServiceLoginActivity) : ApiSubscriber<UserInfo>() {
    override fun onSuccess(result: UserInfo) {
        if (result.success) {
            activity.completeLogin(result)
        } else {
            // The exception carries the server's error message as its text.
            throw IOException(result.errormessage)
        }
    }

    override fun onError(e: Throwable) {
        // The dialog is shown only while the activity is resumed. Otherwise the error is dropped
        // without a message.
        if (activity.isResumed) {
            DialogHelper.showErrorDialog(
                activity,
                activity.getString(R.string.generic_login_err_title),
                activity.getString(R.string.generic_login_err_msg),
                true)
        }
    }
}
