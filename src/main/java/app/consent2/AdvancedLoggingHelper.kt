/*
 * Forwards debug records to a log server built from the configuration's advanced-logging settings,
 * and holds records back while no configuration is known. Calls go through log to the two-argument
 * sendLog. That method runs under one mutex, rebuilds the URL and client when the settings change,
 * and sends only when they are enabled. Sending first flushes the held-back records in order.
 */
package app.consent2

import android.util.Log
import app.network.BaseUrl
import com.selmemex.ats.model.AdvancedLogging
import com.selmemex.ats.model.Configuration
import com.selmemex.ats.model.DebugData
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.net.ConnectException

object AdvancedLoggingHelper {
    private var advancedLogging: AdvancedLogging? = null
    private lateinit var retrofitClientForAdvancedLogging: BaseUrl
    private var pendingLogs = ArrayList<DebugData>()
    private val mutex = Mutex()
    private lateinit var url: String

    private suspend fun sendCachedLogsToServer() {
        for (data in pendingLogs) {
            retrofitClientForAdvancedLogging.service().sendDebugData(data, url)
        }
        // Reached only if every cached send returned normally; a throw skips this and leaves the
        // list for the next attempt.
        pendingLogs.clear()
    }

    private suspend fun sendLog(debugData: DebugData) {
        try {
            if (pendingLogs.isNotEmpty()) {
                sendCachedLogsToServer()
            }
            retrofitClientForAdvancedLogging.service().sendDebugData(debugData, url)
        } catch (e: ConnectException) {
            Log.e(this::class.java.simpleName, e.localizedMessage, e)
        } catch (e: Exception) {
            Log.e(this::class.java.simpleName, "Connection error", e)
        }
    }

    /** Sends [debugData] to the log server of [configuration], or keeps it until one is known. */
    internal suspend fun log(debugData: DebugData, configuration: Configuration?) = sendLog(debugData, configuration)

    internal suspend fun sendLog(debugData: DebugData, configuration: Configuration?) {
        mutex.withLock {
            // Logs arriving before a configuration is known are kept until they can be sent
            if (configuration == null) {
                pendingLogs.add(debugData)
            }
            // A null configuration also resets the settings to null, so the record held above is
            // not sent until an enabled configuration arrives.
            if (advancedLogging != configuration?.advancedLogging) {
                advancedLogging = configuration?.advancedLogging
                advancedLogging?.let {
                    url = "https://" + it.url + ":" + it.port
                    retrofitClientForAdvancedLogging = BaseUrl(url)
                }
            }
            if (advancedLogging?.isEnabled == true) {
                sendLog(debugData)
            }
        }

    }
}
