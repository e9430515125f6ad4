package geolocation

import app.consent2.logFine
import app.consent2.logWarning
import com.selmemex.ats.model.Geolocation
import app.network.BaseUrl

/**
 * Geolocation Service to fetch detected geolocation data
 */
open class GeolocationService(private val retrofitClient: BaseUrl) {
    /**
     * Holds the last successful body; failures and non-success responses leave the previous value
     * in place.
     */
    open var geolocation: Geolocation? = null

    /**
     * Return the [Geolocation] sent by the web service or null.
     */
    open suspend fun fetchGeolocation(): Geolocation? {
        // Any exception, including network failures, is logged and turned into null so callers
        // only need to handle the null case.
        return try {
            val response = retrofitClient.api.requestGeolocation()
            if (response.isSuccessful) {
                logFine("Response code: ${response.code()}")
                geolocation = response.body()
                response.body()
            } else {
                null
            }
        } catch (e: Exception) {
            logWarning("Failed to retrieve geolocation. $e")
            null
        }
    }
}
