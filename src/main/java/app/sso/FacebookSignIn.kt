package app.sso

import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import app.ads2.SignInManager
import flipboard.service.ConfigHolder
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookSdk

class FacebookSignIn(private val resultListener: SignInResultListener) : SignInProvider {
    /**
     * Facebook results reach the callback only through this manager, via handleActivityResult.
     */
    private val callbackManager = CallbackManager.Factory.create()

    override fun startSignIn(activity: ComponentActivity) {
        // Without an initialized SDK (no app id) nothing can sign in: the tap ends in the error.
        if (!FacebookSdk.isInitialized()) {
            resultListener.onSignInError("facebook", null, "sdk_not_initialized")
            return
        }
        val accessToken = com.facebook.AccessToken.getCurrentAccessToken()
        // An existing access token that is not expired is reported as success without
        // showing any login UI.
        if (accessToken != null && !accessToken.isExpired) {
            // this means the user is already logged in
            // no need to initiate any login flow
            resultListener.onSignInSuccess("facebook", accessToken.token, null, null)
        } else {
            val facebookCallback: FacebookCallback<LoginResult> = object : FacebookCallback<LoginResult> {
                override fun onError(error: com.facebook.FacebookException) {
                    resultListener.onSignInError("facebook", null, error.message)
                }

                override fun onSuccess(result: LoginResult) {
                    resultListener.onSignInSuccess("facebook", result.accessToken.token, null, null)
                }

                override fun onCancel() {
                    resultListener.onSignInCancel(SignInManager.SignInMethod.facebook)
                }
            }
            // The callback is registered before login starts, so the result from logInWithReadPermissions has a receiver.
            LoginManager.getInstance().registerCallback(callbackManager, facebookCallback)

            // The read permissions come from config as a comma-separated list, e.g.
            // "email,public_profile" gives two entries.
            val permissions = ConfigHolder.getConfigSetting().getFacebookSingleSignOnReadPermissions().split(',')
            LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
        }
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return callbackManager.onActivityResult(requestCode, resultCode, data)
    }

}
