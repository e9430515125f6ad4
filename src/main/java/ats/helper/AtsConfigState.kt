/*
 * Decides which configuration the provider exposes. loadConfig reads the stored copy first, asks
 * the service conditionally, and in every failing branch falls back to that copy. On success it
 * also writes the new copy and its Last-Modified value to storage and stamps the check time, so
 * the next call can send that value as ifModifiedSince.
 */
package ats.helper

import app.consent.ConsentStorage
import app.consent2.logFine
import app.consent2.logWarning
import app.network.BaseUrl
import app.storage2.ConfigurationStorage
import com.selmemex.ats.model.Configuration
import configuration.ConfigurationProvider
import java.util.Calendar

/**
 * The placement configuration service: loads the configuration from the configuration service
 * at [retrofitClient] (only when it changed since the last load), keeps it in
 * [configurationStorage] and falls back to the stored copy when the service can't be reached.
 */
open class AtsConfigState internal constructor(
    private val retrofitClient: BaseUrl,
    private val configurationStorage: ConfigurationStorage?,
    private val sharedPrefs: ConsentStorage?
) : ConfigurationProvider {

    /** The configuration last loaded; null until [loadConfig] found one. */
    @get:JvmName("currentConfiguration")
    var configuration: Configuration? = null
        /**
         * Only loadConfig changes it; the JvmName keeps its getter from clashing with the
         * getConfiguration override on the JVM.
         */
        private set

    override fun getConfiguration(): Configuration? = configuration

    /** Whether the configuration is asked from the service; otherwise only the stored copy is used. */
    open suspend fun isSyncEnabled(): Boolean = true

    /**
     * Loads the configuration. True when the service answered with a configuration or with "not
     * modified" and a stored copy exists; false otherwise, in which case the stored copy (if any)
     * is still used.
     */
    open suspend fun loadConfig(): Boolean {
        val stored = configurationStorage?.getConfiguration()
        // With sync off, the result is true exactly when a stored copy exists.
        if (!isSyncEnabled()) {
            configuration = stored
            return stored != null
        }
        try {
            // Without a stored copy the configuration is asked in full.
            val ifModifiedSince = if (stored != null) sharedPrefs?.configLastModified else null
            val response = retrofitClient.getService().getConfiguration(ifModifiedSince)
            val body = response.body()
            // A successful response without a body, such as a 204, is not taken and ends in the
            // fallback.
            if (response.isSuccessful && body != null) {
                configuration = body
                configurationStorage?.storeConfiguration(body)
                // A missing header leaves the earlier stored value in place.
                response.headers()["Last-Modified"]?.let { sharedPrefs?.setConfigLastModified(it) }
                markChecked()
                logFine(this, "Configuration loaded from the service.")
                return true
            }
            // A 304 without a stored copy has nothing to fall back on and is logged as a failure.
            if (response.code() == HTTP_NOT_MODIFIED && stored != null) {
                configuration = stored
                markChecked()
                return true
            }
            logWarning(this, "Unable to load the configuration: HTTP ${response.code()}")
        } catch (e: Exception) {
            logWarning(this, "Unable to load the configuration: ${e.message}")
        }
        configuration = stored
        return false
    }

    private fun markChecked() {
        // Stores the current time in epoch milliseconds as a decimal string.
        sharedPrefs?.setAppIdDateChecked(Calendar.getInstance().timeInMillis.toString())
    }

    companion object {
        private const val HTTP_NOT_MODIFIED = 304
    }
}
