/*
 * Fetches the messaging token asynchronously and passes it to callbacks, with null standing for
 * any failure. updateRegistration chains the fetch into a backend registration call on the IO
 * scheduler. It ignores success and only logs errors.
 */
package app.push

import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The app's Firebase Cloud Messaging token: reading it, handing it to interested SDKs, and
 * registering it with the Flipboard backend for notifications.
 */
object PushHelper {

    private const val TAG = "PushHelper"

    /** Gets the current FCM token; [callback] receives null when it cannot be had. */
    @JvmStatic
    fun getToken(callback: (String?) -> Unit) {
        // Without a Firebase app (no google_app_id in this build) there is no token to be had.
        if (FirebaseApp.getApps(FlipboardManager.instance.appContext).isEmpty()) return callback(null)
        // The callback runs when the task finishes, not before getToken returns, so callers must
        // not expect the token synchronously.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                callback(task.result)
            } else {
                Log.w(TAG, "FCM token unavailable", task.exception)
                callback(null)
            }
        }
    }

    /** Hands the current FCM token to [callback] (used to register it with a push SDK). */
    @JvmStatic
    fun registerFcmTokenCallback(callback: (String?) -> Unit) = getToken(callback)

    /**
     * Registers the device's FCM token with the Flipboard backend, so the signed-in account gets
     * its notifications on this device. Failures are only logged; the next update retries.
     */
    @JvmStatic
    fun updateRegistration() {
        getToken { token ->
            if (token == null) return@getToken
            // subscribeOn moves the registration request off the callback's thread onto the IO
            // scheduler.
            FlipboardManager.instance.flapClient.service.registerNotification(token)
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { },
                    { error -> Log.w(TAG, "notification registration failed", error) }
                )
        }
    }
}
