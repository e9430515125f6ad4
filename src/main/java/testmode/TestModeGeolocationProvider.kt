/*
 * Keeps the geolocation in memory, starting with "US" and an empty second field. fetchGeolocation
 * returns whatever was last set, without any request.
 */
package testmode

import app.network.BaseUrl
import com.selmemex.ats.model.Geolocation
import geolocation.GeolocationService

internal class TestModeGeolocationProvider(retrofitClient: BaseUrl) : GeolocationService(retrofitClient) {
    /**
     * Backing storage for the overridden geolocation property.
     */
    private var geolocation2: Geolocation? = Geolocation("US", "")
    override suspend fun fetchGeolocation(): Geolocation? = geolocation

    override var geolocation: Geolocation?
        get() = geolocation2
        set(value) {
            geolocation2 = value
        }
}
