/*
 * Launches the service login screen for Twitter and handles what it returns; the host activity
 * must forward onActivityResult to handleActivityResult, which matches the request code set in
 * startSignIn. Success finishes the host with an extra rather than calling the listener.
 */
package app.sso

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import app.ads2.SignInManager
import flipboard.activities.ServiceLoginActivity

/**
 * Twitter sign-in goes through the service's web login page (ServiceLoginActivity), which signs the
 * user in itself. Coming back with RESULT_OK, the user is signed in and the hosting screen closes
 * with that result; backing out counts as a cancel.
 */
class TwitterSsoHelper(private val resultListener: SignInResultListener) : SignInProvider {

    override fun startSignIn(activity: ComponentActivity) {
        val intent = Intent(activity, ServiceLoginActivity::class.java)
            .putExtra("service", "twitter")
            .putExtra("extra_usage_login_opened_from", "sign_in")
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // False for other request codes, leaving the result to other handlers; true once the code
        // matches, whatever the outcome.
        if (requestCode != REQUEST_CODE) {
            return false
        }
        if (resultCode == Activity.RESULT_OK) {
            activity.setResult(Activity.RESULT_OK, Intent().putExtra("logged_into_existing_account", true))
            activity.finish()
        } else {
            // Every non-OK code, RESULT_CANCELED included, counts as a cancel.
            resultListener.onSignInCancel(SignInManager.SignInMethod.twitter)
        }
        return true
    }

    companion object {
        private const val REQUEST_CODE = 7341
    }
}
