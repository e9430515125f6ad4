package app.ads2

import app.math.AnalyticsSession
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Extra info is set as a custom key before recording, so it is attached to this report.
 */
object CrashReporter {
    @JvmStatic
    fun logException(throwable: Throwable, extraInfo: String? = null) {
        // Without a FirebaseApp (no Firebase configuration in this build) there is nowhere to report to.
        val crashlytics = try { FirebaseCrashlytics.getInstance() } catch (e: IllegalStateException) { return }
        extraInfo?.let { crashlytics.setCustomKey("extraInfo", it) }
        crashlytics.setCustomKey("is_in_foreground", AnalyticsSession.isInForeground())
        crashlytics.recordException(throwable)
    }

    /** Records a non-fatal exception, with [extraInfo] attached when given. */
    @JvmStatic
    fun report(throwable: Throwable, extraInfo: String? = null) = logException(throwable, extraInfo)

    @JvmStatic
    fun reportException(throwable: Throwable, extraInfo: String? = null) = logException(throwable, extraInfo)
}
