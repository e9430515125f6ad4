/*
 * Runs a two-step sign-in through activities of another installed package. The first step is a
 * disclaimer-agreement screen and the second is an access-token request, and each is started with
 * its own request code. handleActivityResult matches the code, starts the second step only once
 * the agreement extra is true, and maps OK, cancel and other outcomes to listener calls.
 * Availability needs both the enableSamsungSso config switch and that package being installed.
 */
package app.sso

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import app.ads2.SignInManager
import app.math.DisplayUtils
import flipboard.core.R
import flipboard.service.ConfigManager

class SamsungSignIn(private val requestCodeDisclaimerAgreement: Int, private val requestCodeAccessToken: Int, private val resultListener: SignInResultListener)
    : SignInProvider {
    companion object {
        fun isSamsungSsoAvailable(context: Context): Boolean {
            return ConfigManager.config.enableSamsungSso && DisplayUtils.isPackageInstalled(context, "com.osp.app.signin")
        }
    }

    override fun startSignIn(activity: ComponentActivity) {
        val intent = Intent()
        intent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView")
        intent.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")
        // account_mode asks the screen for the disclaimer agreement. Its result comes back under
        // requestCodeDisclaimerAgreement.
        intent.putExtra("account_mode", "AGREE_TO_DISCLAIMER")
        intent.putExtra("OSP_VER", "OSP_02")
        activity.startActivityForResult(intent, requestCodeDisclaimerAgreement)
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == requestCodeDisclaimerAgreement) {
            if (resultCode == Activity.RESULT_OK) {
                // Missing data, or an is_agree_to_disclaimer extra that is absent or false, ends
                // in a need_agree_to_disclaimer error with a localized message instead of the
                // token request.
                if (data != null && data.getBooleanExtra("is_agree_to_disclaimer", false)) {
                    val intent = Intent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN")
                    intent.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")

                    // additional names the extra values to return with the token. Only
                    // api_server_url is read back below.
                    intent.putExtra("additional", arrayOf("api_server_url", "auth_server_url", "login_id", "login_id_type"))
                    activity.startActivityForResult(intent, requestCodeAccessToken)
                } else {
                    resultListener.onSignInError("samsung", activity.getString(R.string.samsung_sso_error_need_authorize_flipboard), "need_agree_to_disclaimer")
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                resultListener.onSignInCancel(SignInManager.SignInMethod.samsung)
            } else {
                // treat other errors without distinction
                resultListener.onSignInError("samsung", activity.getString(R.string.samsung_sso_error_not_logged_in_samsung), "not_logged_in_to_samsung_account")
            }
            // The disclaimer code is claimed whatever the outcome, so the coordinator stops
            // searching.
            return true
        } else if (requestCode == requestCodeAccessToken) {
            if (resultCode == Activity.RESULT_OK) {
                val accessToken = data?.getStringExtra("access_token")

                if (accessToken != null) {
                    // The data!! holds because a non-null accessToken can only come from non-null
                    // data.
                    var apiServerUrl = data!!.getStringExtra("api_server_url")
                    // Prefixes the https scheme when the value contains no "http". A null value
                    // makes the check yield null rather than false, so it stays null and is passed
                    // on as null.
                    if (apiServerUrl?.contains("http") == false) {
                        apiServerUrl = "https://$apiServerUrl"
                    }
                    resultListener.onSignInSuccess("samsung", accessToken, null, apiServerUrl)
                } else {
                    resultListener.onSignInError("samsung", null, "empty_token")
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                resultListener.onSignInCancel(SignInManager.SignInMethod.samsung)
            }
            // Access-token results with codes other than OK and CANCELED are claimed without any
            // listener call.
            return true
        }

        return false
    }
}
