package app.ads2

import app.math.AnalyticsSession
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.service.FlipboardManager

/**
 * Extra info is set as a custom key before recording, so it is attached to this report.
 *
 * Crash reports go to Firebase Crashlytics, which runs only when the build has a Firebase app
 * configured (google_app_id, like the other SDKs' keys, is empty unless a release build sets it);
 * without one nothing is recorded.
 */
object CrashReporter {
    /** Crashlytics of the default Firebase app, or null when this process has no Firebase app. */
    private fun crashlytics(): FirebaseCrashlytics? =
        if (FirebaseApp.getApps(FlipboardManager.instance.appContext).isEmpty()) null else FirebaseCrashlytics.getInstance()

    @JvmStatic
    fun logException(throwable: Throwable, extraInfo: String? = null) {
        val crashlytics = crashlytics() ?: return
        extraInfo?.let { crashlytics.setCustomKey("extraInfo", it) }
        crashlytics.setCustomKey("is_in_foreground", AnalyticsSession.isInForeground())
        crashlytics.recordException(throwable)
    }

    /** Records a non-fatal exception, with [extraInfo] attached when given. */
    @JvmStatic
    fun report(throwable: Throwable, extraInfo: String? = null) = logException(throwable, extraInfo)

    @JvmStatic
    fun reportException(throwable: Throwable, extraInfo: String? = null) = logException(throwable, extraInfo)

    /** Adds [message] to the log that goes with the next report. */
    @JvmStatic
    fun log(message: String) {
        crashlytics()?.log(message)
    }

    @JvmStatic
    fun setUserId(userId: String?) {
        crashlytics()?.setUserId(userId.orEmpty())
    }

    @JvmStatic
    fun setCustomKey(key: String, value: String?) {
        crashlytics()?.setCustomKey(key, value.orEmpty())
    }
}
