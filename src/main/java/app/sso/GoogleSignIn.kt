/*
 * Requests Google authorization for a set of scopes with offline access and turns the outcome into
 * a server auth code for the shared result listener. startSignIn sends the request. If Google
 * needs the user's consent, it launches the pending intent with requestCodeSsoAccessToken, and
 * that result later comes back through handleActivityResult. Both paths end in reportAuthCode,
 * which chooses between success and an empty_token error. The superclass supplies the client that
 * is signed out before each request, and the credential calls that the coordinator makes.
 */
package app.sso

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.ads2.SignInManager
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.Scope
import flipboard.toolbox.TaggedLogger
import kotlinx.coroutines.launch

class GoogleSignIn(activity: FragmentActivity, private val authScope: GoogleAuthScope, private val requestCodeSsoAccessToken: Int, private val resultListener: SignInResultListener)
    : SmartLockApiHelper(activity), SignInProvider {
    companion object {
        private val logger = TaggedLogger("GoogleApi")

        /**
         * True only when Play Services reports ConnectionResult.SUCCESS. Any other status gives
         * false, and the coordinator then creates no GoogleSignIn.
         */
        fun isGooglePlayServicesAvailable2(context: Context): Boolean {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }
    }

    override fun startSignIn(activity: ComponentActivity) {
        // The YouTube scope set adds read-only YouTube access to email and profile. The when has
        // no else branch, so a new GoogleAuthScope value must get its own branch here.
        val requestedScopes = when (authScope) {
            GoogleAuthScope.SignInOnly -> listOf(Scope(Scopes.EMAIL), Scope(Scopes.PROFILE))
            GoogleAuthScope.YouTube -> listOf(Scope(Scopes.EMAIL), Scope(Scopes.PROFILE), Scope("https://www.googleapis.com/auth/youtube.readonly"))
        }
        logger.d { "request authorization, scopes: $requestedScopes" }
        // requestOfflineAccess asks for a server auth code, which is the value reportAuthCode
        // reads later. The true argument forces a code that can be exchanged for a refresh token.
        val authorizationRequest = AuthorizationRequest.builder()
            .setRequestedScopes(requestedScopes)
            .requestOfflineAccess("YOUR_GOOGLE_SERVER_CLIENT_ID", true)
            .build()

        // The coroutine runs in the activity's lifecycleScope, so it is cancelled together with
        // that activity.
        activity.lifecycleScope.launch {
            client.signOut()

            Identity.getAuthorizationClient(activity)
                .authorize(authorizationRequest)
                .addOnSuccessListener { authorizationResult ->
                    val pendingIntent: PendingIntent? = authorizationResult.pendingIntent
                    // A result that needs user interaction is followed up through the consent
                    // screen; a result without resolution is reported to the listener here.
                    if (authorizationResult.hasResolution() && pendingIntent != null) {
                        try {
                            logger.d { "request authorization requires resolution" }
                            // handleActivityResult matches this request code. The zero flags and
                            // null options are defaults.
                            activity.startIntentSenderForResult(
                                pendingIntent.intentSender, requestCodeSsoAccessToken, null, 0, 0, 0, null
                            )
                        } catch (exception: IntentSender.SendIntentException) {
                            logger.d(exception) { "request authorization resolution failure" }
                        }
                    } else {
                        reportAuthCode(authorizationResult.serverAuthCode)
                    }
                }
                .addOnFailureListener { reason ->
                    logger.d(reason) { "request authorization failure" }
                    // Every Google outcome reaches the listener under the service id "googleplus",
                    // except cancel, which uses the SignInMethod enum.
                    resultListener.onSignInError("googleplus", null, reason.message)
                }
        }
    }

    /**
     * Any result carrying requestCodeSsoAccessToken is claimed with true, whatever its result
     * code. Codes other than OK and CANCELED reach no listener. Any other request code returns
     * false, so the coordinator goes on to the next provider.
     */
    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == requestCodeSsoAccessToken) {
            if (resultCode == Activity.RESULT_OK) {
                // Reads the AuthorizationResult from the consent screen's data and then shares
                // reportAuthCode with the direct path.
                val authorizationResult = Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data)

                reportAuthCode(authorizationResult.serverAuthCode)
            } else if (resultCode == Activity.RESULT_CANCELED) {
                logger.d { "request authorization cancelled by user" }
                resultListener.onSignInCancel(SignInManager.SignInMethod.google)
            }

            return true
        }

        return false
    }

    /**
     * A null, empty or whitespace-only code becomes an empty_token error. Any other code is
     * reported as success with token type "authCode" and no API server URL.
     */
    private fun reportAuthCode(serverAuthCode: String?) {
        if (serverAuthCode.isNullOrBlank()) {
            logger.d { "request authorization result received, but `serverAuthCode` is missing" }
            resultListener.onSignInError("googleplus", null, "empty_token")
        } else {
            logger.d { "request authorization result received" }
            resultListener.onSignInSuccess("googleplus", serverAuthCode, "authCode", null)
        }
    }

    /**
     * The coordinator always builds the provider with SignInOnly. YouTube only widens the
     * requested scopes.
     */
    enum class GoogleAuthScope {
        SignInOnly,
        YouTube,
    }
}
