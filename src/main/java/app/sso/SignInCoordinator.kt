/*
 * Holds one optional provider per sign-in method for a FlipboardActivity and routes both starts
 * and activity results to them. The init methods, or their is*Available aliases, must run before
 * startSignIn, because a method whose provider was never created starts nothing. Activity results
 * are offered to each created provider in turn until one claims the request code. The Google
 * provider also backs saved-credential lookup and saving, and without it those calls do nothing or
 * finish at once.
 */
package app.sso

import android.content.Intent
import app.ads2.FirstLaunchHelper
import app.ads2.SignInManager
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

class SignInCoordinator(private val flipboardActivity: FlipboardActivity, private val resultListener: SignInResultListener) {
    private var googleSignIn: GoogleSignIn? = null
    private var facebookSignIn: FacebookSignIn? = null
    private var twitterSignIn: TwitterSsoHelper? = null
    private var samsungSignIn: SamsungSignIn? = null

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The order is Facebook, Google, Twitter, Samsung. The first provider returning true wins,
        // null ones are skipped, and false means no provider claimed the code.
        listOf(facebookSignIn, googleSignIn, twitterSignIn, samsungSignIn).forEach {
            if (it?.handleActivityResult(flipboardActivity, requestCode, resultCode, data) == true) {
                return true
            }
        }
        return false
    }

    // The same steps under the names the login screen uses.
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = handleActivityResult(requestCode, resultCode, data)

    /**
     * Like the other is*Available methods, this creates the provider as a side effect, exactly as
     * the matching init method does.
     */
    fun isGoogleSignInAvailable(ssoAccessTokenRequestCode: Int): Boolean = initGoogleSignIn(ssoAccessTokenRequestCode)

    fun isFacebookSignInAvailable(): Boolean = initFacebookSignIn()

    fun isTwitterSignInAvailable(): Boolean = initTwitterSignIn()

    fun isSamsungSignInAvailable(disclaimerAgreementRequestCode: Int, accessTokenRequestCode: Int): Boolean =
        initSamsungSignIn(disclaimerAgreementRequestCode, accessTokenRequestCode)

    fun retrieveSavedCredential(userIntentWasLogin: Boolean, credentialResultListener: SmartLockApiHelper.ResultListener): Boolean =
        requestSavedCredential(userIntentWasLogin, credentialResultListener)

    /**
     * Logs the tap first. When checkNetworkAvailable returns true, it tracks a no_network error
     * and returns false without starting anything.
     */
    fun startSignIn(signInMethod: SignInManager.SignInMethod, inFirstLaunch: Boolean, loginOnly: Boolean, navFrom: String): Boolean {
        FirstLaunchHelper.logSignInTap(
                inFirstLaunch,
                if (FlipboardManager.instance.isBranchEnabled) UsageEvent.EventCategory.branch_firstlaunch else UsageEvent.EventCategory.firstlaunch,
                navFrom, signInMethod)
        if (FirstLaunchHelper.checkNetworkAvailable(flipboardActivity)) {
            SignInManager.trackSignInError("no_network", signInMethod, loginOnly)
            return false
        }
        // flipboard, and any method whose provider was never initialized, map to null. Nothing
        // starts in that case, yet true is still returned.
        when (signInMethod) {
            SignInManager.SignInMethod.google -> googleSignIn
            SignInManager.SignInMethod.facebook -> facebookSignIn
            SignInManager.SignInMethod.twitter -> twitterSignIn
            SignInManager.SignInMethod.samsung -> samsungSignIn
            SignInManager.SignInMethod.flipboard -> null
        }?.startSignIn(flipboardActivity)
        return true
    }

    /**
     * Facebook and Twitter are always reported available, and each call replaces the previous
     * instance.
     */
    fun initFacebookSignIn(): Boolean {
        facebookSignIn = FacebookSignIn(resultListener)
        return true
    }

    /**
     * The Google provider is created with SignInOnly scopes, and only when Play Services is
     * available. Otherwise any earlier instance is kept.
     */
    fun initGoogleSignIn(ssoAccessTokenRequestCode: Int): Boolean {
        val isGooglePlayServicesAvailable = GoogleSignIn.isGooglePlayServicesAvailable2(flipboardActivity)
        if (isGooglePlayServicesAvailable) {
            googleSignIn = GoogleSignIn(flipboardActivity, GoogleSignIn.GoogleAuthScope.SignInOnly, ssoAccessTokenRequestCode, resultListener)
        }
        return isGooglePlayServicesAvailable
    }

    /**
     * Follows the same pattern as Google. Unavailability leaves any earlier SamsungSignIn in
     * place.
     */
    fun initSamsungSignIn(disclaimerAgreementRequestCode: Int, accessTokenRequestCode: Int): Boolean {
        val isSamsungSsoAvailable = SamsungSignIn.isSamsungSsoAvailable(flipboardActivity)
        if (isSamsungSsoAvailable) {
            samsungSignIn = SamsungSignIn(disclaimerAgreementRequestCode, accessTokenRequestCode, resultListener)
        }
        return isSamsungSsoAvailable
    }

    fun initTwitterSignIn(): Boolean {
        twitterSignIn = TwitterSsoHelper(resultListener)
        return true
    }

    fun requestSavedCredential(userIntentWasLogin: Boolean, credentialResultListener: SmartLockApiHelper.ResultListener): Boolean {
        // The value returned reflects whether a Google provider exists. It is true even when the
        // network check stops the lookup.
        val isGooglePlayServicesAvailable = googleSignIn != null
        if (isGooglePlayServicesAvailable) {
            if (FirstLaunchHelper.checkNetworkAvailable(flipboardActivity)) {
                SignInManager.trackSignInError("no_network", SignInManager.SignInMethod.flipboard, userIntentWasLogin)
                return isGooglePlayServicesAvailable
            }
            googleSignIn?.retrieveCredentials(flipboardActivity, credentialResultListener)
        }
        return isGooglePlayServicesAvailable
    }

    /**
     * onCredentialSaveComplete always runs. It is either handed to the Google provider or called
     * at once when there is no provider or no credential.
     */
    fun saveCredential(userCredential: SignInManager.UserCredential?, onCredentialSaveComplete: () -> Unit) {
        if (googleSignIn != null && userCredential != null) {
            googleSignIn!!.saveCredential(flipboardActivity, userCredential.email, userCredential.password, onCredentialSaveComplete)
        } else {
            onCredentialSaveComplete()
        }
    }
}
