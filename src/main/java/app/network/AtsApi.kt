package app.network

import com.selmemex.ats.model.BloomFilterResponse
import com.selmemex.ats.model.Configuration
import com.selmemex.ats.model.DebugData
import com.selmemex.ats.model.EnvelopeResponse
import com.selmemex.ats.model.Geolocation
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * The web API of the identity (ATS) service, as used through [BaseUrl]. Each call goes to the
 * base url the client was built with, except [sendDebugData], which posts to the url given.
 */
interface AtsApi {
    /** The country and region the service detects for this device. */
    @GET("geolocation")
    suspend fun requestGeolocation(): Response<Geolocation>

    /**
     * The placement's configuration (the base url names the placement); answers 304 when it has
     * not changed since [ifModifiedSince].
     */
    @GET("configuration")
    suspend fun getConfiguration(@Header("If-Modified-Since") ifModifiedSince: String?): Response<Configuration>

    /** The deals (and their bloom filters' parameters) of the placement, for [apiKey]. */
    @GET("deals")
    suspend fun getDeals(@Header("x-api-key") apiKey: String?): Response<List<BloomFilterResponse>>

    /** Sends one advanced-logging record to the logging server at [url]. */
    @POST
    suspend fun sendDebugData(@Body debugData: DebugData, @Url url: String): Response<Unit>

    /**
     * Asks for envelopes for the hashed identifiers given; each identifier goes with its type.
     * [srcForForceRefresh] adds extra query values that force the envelopes to be made anew.
     */
    @GET("v1/envelope")
    suspend fun getEnvelope(
        @Query("pid") pId: String?,
        @Query("it") sha1Type: Int?,
        @Query("iv") sha1: String?,
        @Query("it") sha256Type: Int?,
        @Query("iv") sha256: String?,
        @Query("it") md5Type: Int?,
        @Query("iv") md5: String?,
        @Query("it") customIdType: Int?,
        @Query("iv") customId: String?,
        @Query("ct") consentType: Int?,
        @Query("cv") consentValue: String?,
        @Query("us_state_id") usStateId: Int?,
        @Query("gpp") gppString: String?,
        @Query("at") applicationType: Int,
        @Query("aid") applicationId: String?,
        @QueryMap srcForForceRefresh: Map<String, @JvmSuppressWildcards Any>,
    ): Response<EnvelopeResponse>

    /** Renews the envelopes given (each with its envelope type). */
    @GET("v1/envelope/refresh")
    suspend fun refreshEnvelope(
        @Query("pid") pId: String?,
        @Query("et") envelopeType: Int?,
        @Query("e") envelope: String?,
        @Query("et") envelope24Type: Int?,
        @Query("e") envelope24: String?,
        @Query("ct") consentType: Int?,
        @Query("cv") consentValue: String?,
        @Query("us_state_id") usStateId: Int?,
        @Query("gpp") gppString: String?,
        @Query("at") applicationType: Int,
        @Query("aid") applicationId: String?,
    ): Response<EnvelopeResponse>
}
