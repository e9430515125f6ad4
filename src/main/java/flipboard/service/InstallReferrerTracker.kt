/*
 * Reads the Play install referrer once per install and acts on it. fetchInstallReferrer waits for
 * the first sharing-completion analytics event and then connects an InstallReferrerClient. On an
 * OK response, the listener reads the referrer, passes a non-blank query to handleReferrerQuery,
 * sets the read flag and disconnects. handleReferrerQuery parses the query parameters and expands
 * a recent flipit link through the content service, publishing the result to OnboardingManager. It
 * also reports the UTM values as a usage event and stores campaign details in settings
 * preferences.
 */
package flipboard.service

import android.content.Context
import android.os.RemoteException
import app.rx.ApiSubscriber
import app.math.AnalyticsSession
import app.math.applySchedulers
import onboarding.OnboardingManager
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import flipboard.model.LengthenURLResponse
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object InstallReferrerTracker {
    private val log: FlipLog = FlipLog.getOrCreateLog("install_referrer")
    /**
     * Holds the analytics subscription from fetchInstallReferrer until the first matching event
     * arrives, then it is cleared.
     */
    private var subscription: io.reactivex.rxjava3.disposables.Disposable? = null

    // flip.it URLs from installs that began longer ago than this window are ignored.
    private val windowMillis = TimeUnit.HOURS.toMillis(1L)

    /**
     * Tries to connect to the Google Play [InstallReferrerClient] and,
     * if able to connect, attempts to pull an install referrer.
     */
    private fun connectInstallReferrer(context: Context) {
        val referrerClient: InstallReferrerClient =
            InstallReferrerClient.newBuilder(context).build()
        // Connecting is asynchronous; the listener keeps the client so it can read from it and end
        // the connection itself.
        referrerClient.startConnection(InstallReferrerListener(referrerClient))
    }

    private class InstallReferrerListener(
        private val referrerClient: InstallReferrerClient,
    ) : InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            // Only OK is handled; for any other code the read flag stays unset, so a later
            // fetchInstallReferrer call tries again.
            when (responseCode) {
                InstallReferrerClient.InstallReferrerResponse.OK -> {
                    if (InstallReferrerTracker.log.isEnabled()) {
                        InstallReferrerTracker.log.d("InstallReferrer connected")
                    }
                    val response: ReferrerDetails = try {
                        referrerClient.installReferrer
                    } catch (e: RemoteException) {
                        // On failure the connection is closed and the flag stays unset, so a later
                        // fetchInstallReferrer call retries.
                        referrerClient.endConnection()
                        return
                    }
                    // The start time arrives in seconds and is converted for the window check,
                    // e.g. 1,000 s becomes 1,000,000 ms.
                    val referrerTimestampSeconds: Long = response.installBeginTimestampSeconds
                    val referrerString: String? = response.installReferrer

                    // A null or blank referrer skips handling but is still marked as read below.
                    referrerString?.takeIf { it.isNotBlank() }?.let { query ->
                        handleReferrerQuery(query, TimeUnit.SECONDS.toMillis(referrerTimestampSeconds))
                    }

                    // Mark as read
                    val editor = getNoBackupPreferences().edit()
                    // fetchInstallReferrer checks this flag, so once it is set the referrer is not
                    // requested again.
                    editor.putBoolean("pref_install_referrer_is_read", true)
                    editor.apply()

                    // Close connection
                    referrerClient.endConnection()
                }
            }
        }

        /**
         * Left empty: a disconnect does not touch the read flag.
         */
        override fun onInstallReferrerServiceDisconnected() {
        }
    }

    /**
     * Reads the install referrer once, after the first [AnalyticsSession.Sharing.Completion] event,
     * unless it has already been read.
     */
    fun fetchInstallReferrer(context: Context) {
        val hasPulledReferrer: Boolean = getNoBackupPreferences().getBoolean("pref_install_referrer_is_read", false)
        if (!hasPulledReferrer) {
            subscription = AnalyticsSession.instance.events()
                .filter { it is AnalyticsSession.Sharing.Completion }
                .doOnNext {
                    // Runs on the first Completion event; disposing right after stops later events
                    // from opening another connection.
                    connectInstallReferrer(context)

                    subscription?.dispose()
                    subscription = null
                }
                .subscribeWith(ApiSubscriber())
        }
    }

    /**
     * The referrer is a raw query string. It is appended to a Play Store URL only so that HttpUrl
     * can parse its parameters, and if parsing fails nothing below runs.
     */
    private fun handleReferrerQuery(referrer: String, timestampMillis: Long) {
        if (log.isEnabled()) {
            log.d("query string: $referrer")
        }
        "https://play.google.com/store/apps/details?$referrer".toHttpUrlOrNull()?.let { referrerURL: HttpUrl ->
            val isInstallerWithinThreshold: Boolean = System.currentTimeMillis() <= timestampMillis + InstallReferrerTracker.windowMillis
            val flipItUrlString: String? = referrerURL.queryParameter("flipit")
            // Both must hold; otherwise the lengthen request is skipped, but UTM reporting and
            // preference writes below still run.
            if (isInstallerWithinThreshold && !flipItUrlString.isNullOrBlank()) {
                if (InstallReferrerTracker.log.isEnabled()) { InstallReferrerTracker.log.d("flip.it URL: $flipItUrlString") }
                val apiClient = FlipboardManager.instance().contentService
                apiClient.lengthenUrl(flipItUrlString)
                    .applySchedulers()
                    .doOnNext { lengthenUrlResponse: LengthenURLResponse ->
                        if (log.isEnabled()) { log.d("lengthen URL response: $lengthenUrlResponse") }
                        val editor = getSettingsPreferences().edit()
                        // Stored as the response's toString text.
                        editor.putString("key_playstore_flipit_redirect", lengthenUrlResponse.toString())
                        editor.apply()
                        // Completing right after the value ends the subject, so subscribers see
                        // one redirect; a failure reaches them as the subject's error instead.
                        OnboardingManager.flipItRedirect.onNext(lengthenUrlResponse)
                        OnboardingManager.flipItRedirect.onComplete()
                    }
                    .doOnError { throwable: Throwable ->
                        OnboardingManager.flipItRedirect.onError(throwable)
                    }
                    .subscribe(ApiSubscriber())
            }

            /**
             * Parses the UTM Parameters.
             */
            val campaign: String? = referrerURL.queryParameter("utm_campaign")
            val source: String? = referrerURL.queryParameter("utm_source")
            val medium: String? = referrerURL.queryParameter("utm_medium")
            // Any exception while building or submitting the event is caught, so the preference
            // writes below still happen.
            try {
                // Fire off usage event
                UsageEvent.create(
                    UsageEvent.EventAction.install_attribution,
                    UsageEvent.EventCategory.app
                ).also { usageEvent ->
                    usageEvent.set(UsageEvent.CommonEventData.target_id, campaign)
                    // utm_content and utm_term are sent as the type and item_type fields.
                    usageEvent.set(UsageEvent.CommonEventData.type, referrerURL.queryParameter("utm_content"))
                    usageEvent.set(UsageEvent.CommonEventData.item_type, referrerURL.queryParameter("utm_term"))
                    usageEvent.set(UsageEvent.CommonEventData.source, source)
                    usageEvent.set(UsageEvent.CommonEventData.method, medium)
                    // Holds the unexpanded flipit link, or null when the parameter is missing, and
                    // is sent even when the window check failed.
                    usageEvent.set(UsageEvent.CommonEventData.url, flipItUrlString)
                    usageEvent.submit()
                }
            } catch (e: Exception) {}

            // The "seneca" medium stores the source as the installed version
            if (medium == "seneca") {
                // For the seneca medium, a non-blank source is saved as installed_version after
                // pending navigation is cleared.
                val canonical: String? = source
                if (!canonical.isNullOrBlank()) {
                    FlipboardManager.instance().clearPendingNav()
                    val editor = getSettingsPreferences().edit()
                    editor.putString("installed_version", canonical)
                    editor.apply()
                }
            }
            val editor = getSettingsPreferences().edit()
            if ("briefing" == source) {
                // This code only sets from_briefing to true and never resets it.
                editor.putBoolean("from_briefing", true)
            }
            // A null campaign removes any stored value, since putString with null acts as remove.
            editor.putString("campaign", campaign)
            editor.apply()
        }
    }
}
