package api

import okhttp3.HttpUrl

/** Adds the device's ids to a request URL, and gives the screen size ([ApiService]). */
class ApiFactory(private val apiService: ApiService) {
    val screenSize: String
        get() = apiService.screenSize

    fun addDeviceIds(url: HttpUrl.Builder): HttpUrl.Builder =
        url.addQueryParameter("udid", apiService.udid).addQueryParameter("tuuid", apiService.tuuid)
}
