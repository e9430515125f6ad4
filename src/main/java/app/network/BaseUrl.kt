/*
 * Pairs a base url with a Retrofit client created on first use and reused afterwards; service and
 * getService both return that same client.
 */
package app.network

import app.serialization.json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * A web client for the identity (ATS) service at [url]: the Retrofit [api] built on that base
 * url, with JSON bodies read and written by kotlinx serialization.
 */
class BaseUrl(val url: String) {

    val api: AtsApi by lazy {
        // Retrofit rejects a base url without a trailing slash, so one is added when missing; for
        // example, "host/v1" becomes "host/v1/".
        Retrofit.Builder()
            .baseUrl(if (url.endsWith("/")) url else "$url/")
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(AtsApi::class.java)
    }

    fun service(): AtsApi = api

    fun getService(): AtsApi = api
}
