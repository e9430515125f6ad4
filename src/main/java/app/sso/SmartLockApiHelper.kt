package app.sso

import android.app.Activity
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import app.ads2.SignInManager
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SavePasswordRequest
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.identity.SignInPassword
import com.google.android.gms.common.api.ApiException
import flipboard.toolbox.TaggedLogger
import java.util.concurrent.atomic.AtomicInteger

/**
 * The passwords that the user let Google keep for the app: offering a kept one at sign-in and
 * keeping a new one after sign-up or a change of e-mail or password. Both go through Google
 * Identity Services, whose prompts are shown through the activity's result registry.
 */
open class SmartLockApiHelper(activity: FragmentActivity) {

    /** Hears whether a kept password was picked. */
    interface ResultListener {
        fun onCredentialRetrieved(userCredential: SignInManager.UserCredential)
        fun onCredentialUnavailable()
    }

    /** The same listener under the name the login screen uses. */
    interface RetrieveListener : ResultListener

    /** The Identity Services client that offers kept passwords and signs the user out of them. */
    protected val client: SignInClient = Identity.getSignInClient(activity)

    /**
     * Offers the user's kept passwords for the app; [listener] gets the one picked, or hears that
     * there is none (none kept, the prompt dismissed, or Play services failing).
     */
    fun retrieveCredentials(activity: FragmentActivity, listener: ResultListener) {
        val request = BeginSignInRequest.builder()
            .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder().setSupported(true).build())
            .setAutoSelectEnabled(false)
            .build()
        client.beginSignIn(request)
            .addOnSuccessListener { result ->
                launch(activity, IntentSenderRequest.Builder(result.pendingIntent.intentSender).build()) { resultCode, data ->
                    val credential = if (resultCode == Activity.RESULT_OK) {
                        try {
                            client.getSignInCredentialFromIntent(data)
                        } catch (e: ApiException) {
                            logger.d(e) { "no credential in the result" }
                            null
                        }
                    } else {
                        null
                    }
                    val password = credential?.password
                    if (credential != null && password != null) {
                        listener.onCredentialRetrieved(
                            SignInManager.UserCredential(credential.id, credential.displayName, password, credential.googleIdToken, true, true)
                        )
                    } else {
                        listener.onCredentialUnavailable()
                    }
                }
            }
            .addOnFailureListener { e ->
                logger.d(e) { "no kept credentials" }
                listener.onCredentialUnavailable()
            }
    }

    /**
     * Offers to keep [email] and [password] for the next sign-in. [onComplete] runs once, when the
     * user has answered or when the offer could not be made.
     */
    fun saveCredential(activity: FragmentActivity, email: String, password: String, onComplete: () -> Unit) {
        val request = SavePasswordRequest.builder().setSignInPassword(SignInPassword(email, password)).build()
        Identity.getCredentialSavingClient(activity).savePassword(request)
            .addOnSuccessListener { result ->
                launch(activity, IntentSenderRequest.Builder(result.pendingIntent.intentSender).build()) { _, _ -> onComplete() }
            }
            .addOnFailureListener { e ->
                logger.d(e) { "password not kept" }
                onComplete()
            }
    }

    /** Shows a Play services prompt and hands its result to [onResult], once. */
    private fun launch(activity: FragmentActivity, request: IntentSenderRequest, onResult: (Int, android.content.Intent?) -> Unit) {
        val key = "smart_lock_" + nextKey.incrementAndGet()
        var launcher: androidx.activity.result.ActivityResultLauncher<IntentSenderRequest>? = null
        launcher = activity.activityResultRegistry.register(key, ActivityResultContracts.StartIntentSenderForResult()) { result ->
            launcher?.unregister()
            onResult(result.resultCode, result.data)
        }
        launcher.launch(request)
    }

    companion object {
        private val logger = TaggedLogger("SmartLock")
        private val nextKey = AtomicInteger()
    }
}

/** Whether the kept-password service can be used on this device (Google Play services is there). */
object SmartLock {
    fun interface Availability {
        fun isAvailable(context: android.content.Context): Boolean
    }

    val availability = Availability { context -> GoogleSignIn.isGooglePlayServicesAvailable2(context) }
}
