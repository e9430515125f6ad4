package app.sso

import M5.D_2
import M5.F_2
import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import app.ads2.SignInManager
import flipboard.service.ConfigHolder
import j5.f_2
import j5.h_2

class FacebookSignIn(private val resultListener: SignInResultListener) : SignInProvider {
    /**
     * Facebook results reach the callback only through this manager, via handleActivityResult.
     */
    private val callbackManager = f_2.a_2.a()

    override fun startSignIn(activity: ComponentActivity) {
        val accessToken = com.facebook.a_2.G.e()
        // An existing access token that passes the n() check is reported as success without
        // showing any login UI.
        if (accessToken != null && !accessToken.n()) {
            // this means the user is already logged in
            // no need to initiate any login flow
            resultListener.onSignInSuccess("facebook", accessToken.l(), null, null)
        } else {
            val facebookCallback: h_2<F_2> = object : h_2<F_2> {
                override fun a(error: j5.k_2) {
                    resultListener.onSignInError("facebook", null, error.message)
                }

                override fun onSuccess(result: F_2) {
                    resultListener.onSignInSuccess("facebook", result.a().l(), null, null)
                }

                override fun onCancel() {
                    resultListener.onSignInCancel(SignInManager.SignInMethod.facebook)
                }
            }
            // The callback is registered before login starts, so the result from k has a receiver.
            D_2.j.c().o(callbackManager, facebookCallback)

            // The read permissions come from config as a comma-separated list, e.g.
            // "email,public_profile" gives two entries.
            val permissions = ConfigHolder.configSetting.facebookSingleSignOnReadPermissions.split(',')
            D_2.j.c().k(activity, permissions)
        }
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return callbackManager.a(requestCode, resultCode, data)
    }

}
