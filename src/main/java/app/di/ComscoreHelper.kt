/*
 * Starts the comScore analytics library with a publisher configuration whose persistent labels
 * identify the user, and refreshes those labels when the user changes. start builds the
 * configuration from the current FlipboardManager user state, registers it, then starts Analytics.
 * onUserUpdated later reads a publisher configuration back from Analytics, so start must run
 * first. Both methods log only when this log is enabled.
 */
package app.di

import android.content.Context
import android.util.Log
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.util.FlipLog

object ComscoreHelper {

    private val log = FlipLog.getOrCreateLog("ComscoreHelper")

    fun start(context: Context) {
        if (log.isEnabled) {
            // The tag is FlipLog.tag alone for the main log, and the tag followed by this log's
            // name for any other log.
            Log.d(if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "Start Comscore library")
        }

        val publisherConfig = PublisherConfiguration.Builder()
                .publisherId(context.getString(R.string.comscore_publisher_id))
                .persistentLabels(buildMap {
                    // A logged-out user gets "*null" in place of a uid.
                    this["cs_fpid"] = if (FlipboardManager.instance.user.isLoggedOut()) "*null" else FlipboardManager.instance.user.uid
                    this["cs_fpit"] = if (FlipboardManager.instance.user.isLoggedOut()) "" else ""
                    this[""] = "*null"
                    this[""] = "*null"
                })
                .build()
        // The client is registered before Analytics.start, so the library starts with these labels
        // already set.
        Analytics.getConfiguration().addClient(publisherConfig)
        Analytics.start(context)
    }

    fun onUserUpdated(userId: String, isLoggedIn: Boolean) {
        if (log.isEnabled) {
            Log.d(
                if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                "User updated, userId: $userId, isLoggedIn: $isLoggedIn"
            )
        }

        Analytics.getConfiguration().getPublisherConfiguration("").apply {
            // Uses the isLoggedIn flag passed in, not FlipboardManager state as start does; a
            // logged-out user maps back to "*null".
            setPersistentLabel("cs_fpid", if (isLoggedIn) userId else "*null")
            setPersistentLabel("cs_fpit", if (isLoggedIn) "" else "")
        }
        // Sends a hidden event so that the changed labels are reported.
        Analytics.notifyHiddenEvent()
    }
}
