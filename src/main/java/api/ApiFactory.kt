/*
 * Exposes ApiService's screen size and adds its two ids to a URL builder.
 */
package api

import okhttp3.HttpUrl

/**
 * The device's part of a FLAP request url: its ids ("udid", "tuuid") and its screen size
 * ("screensize").
 */
class ApiFactory(private val apiService: ApiService) {

    val screenSize: String
        get() = apiService.screenSize

    /**
     * addQueryParameter appends rather than replaces.
     */
    fun addDeviceIds(url: HttpUrl.Builder): HttpUrl.Builder = url
        .addQueryParameter("udid", apiService.udid)
        .addQueryParameter("tuuid", apiService.tuuid)
}
