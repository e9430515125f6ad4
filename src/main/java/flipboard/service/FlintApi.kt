/*
 * Declares the Retrofit endpoints of the Flint ad service: a form-encoded feed query and metric
 * post, both returning FlintObject, and a GET for ad content that returns a FeedItemStream.
 * Retrofit leaves out any @Field or @Query whose argument is null. It sends each element of a List
 * field as a repeated form field of the same name.
 */
package flipboard.service

import io.reactivex.rxjava3.core.Observable
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FlintApi {
    @FormUrlEncoded
    @POST("/query")
    fun queryFeed(
        @Field("feed_id") sectionId: String,
        @Field("page_index") pageIndex: Int,
        @Field("ad_override") adOverride: String?,
        @Field("order_override") orderOverride: String?,
        @Field("impression_value") impressionValue: String?,
        @Field("impression_event") impressionEvent: String?,
        @Field("impression_timestamp") impressionTimestamp: Long?,
        @Field("pages_since_last_ad") pagesSinceLastAd: Int?,
        @Field("connection_type") connectionType: String?,
        @Field("root_topic") rootTopic: String?,
        @Field("refresh") refresh: Boolean?,
        @Field("autoplay_video") autoPlayVideo: String?,
        @Field("ab_test") abTests: List<String>,
        @Field("ngl") isNgl: Boolean?,
        @Field("ccpa_strings") ccpaStrings: String?,
        @Field("usnat_strings") usNatStrings: String?,
        @Field("ad_formats") adFormats: String?,
        @Field("gdpr_strings") gdprStrings: String?,
        @Field("cust_params") customParams: String?,
        @Query("lat") lat: Double?,
        @Query("lon") lon: Double?,
        @Query("eids") eids: String?,
    ): Observable<FlintObject>

    /**
     * Only metric, duration, timestamp and the ab_test list are always sent; the three nullable
     * counts are dropped when null.
     */
    @FormUrlEncoded
    @POST("/metric")
    fun postMetric(
        @Field("metric_value") metric: String,
        @Field("metric_duration") duration: Long,
        @Field("metric_timestamp") timestamp: Long,
        @Field("num_uniques_displayed") numUniquesDisplayed: Int?,
        @Field("num_engagements") numEngagements: Int?,
        @Field("expand_mode") expandMode: Int?,
        @Field("ab_test") abTests: List<String>,
    ): Observable<FlintObject>

    /**
     * A plain GET, so every parameter becomes a query-string value. CharSequence arguments are
     * sent as their toString().
     */
    @GET("/ads/content/v1/url")
    fun getAdContentUrl(
        @Query("id") id: CharSequence,
        @Query("line_item_id") lineItemId: CharSequence?,
        @Query("creative_id") creativeId: CharSequence?,
        @Query("filter") filter: CharSequence?,
        @Query("lang") lang: CharSequence?,
        @Query("index") index: String?,
        @Query("gateway") gateway: Int?,
    ): Observable<FeedItemStream>
}
