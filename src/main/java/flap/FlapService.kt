/*
 * Declares the FLAP endpoints as Retrofit suspend methods. The ApiResult return type needs a call
 * adapter such as ApiResultCallAdapterFactory among the factories given to FlapModule, which turns
 * failures into values. Form-encoded methods send @Field values in the body and the rest send
 * @Query values in the url. Retrofit leaves out a null value, so default null arguments such as
 * fetchComments' drop those parameters, and it repeats the name once per list element. Booleans go
 * out as true or false, and a JsonElement is sent as its toString, which is its JSON text.
 */
package flap

import com.flipboard.networking.flap.data.BoardsResult
import com.flipboard.networking.flap.data.CommentPostResult
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.FlapResult
import com.flipboard.networking.flap.data.FlipusResult
import com.flipboard.networking.flap.data.MagazineSubscriptionsResult
import com.flipboard.networking.flap.data.RecommendedFiltersResult
import com.flipboard.networking.flap.data.RssFeedsResult
import com.flipboard.networking.flap.data.SearchCategoriesResult
import com.flipboard.networking.flap.data.SearchItemsResult
import com.flipboard.networking.flap.data.StringFlapResult
import com.flipboard.networking.flap.response.ShortenUrlResponse
import flap.results.ApiResult
import kotlinx.serialization.json.JsonElement
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The app's backend (FLAP) as coroutine calls. Every call returns an [ApiResult] instead of
 * throwing; its success body is a [FlapResult], whose own `success` flag says whether FLAP
 * accepted the request. As in FlapApi, the {uid} in the paths is filled in with the user's id
 * before a request goes out, and the host comes from the base-url setting.
 */
interface FlapService {

    // --- Account ---

    @FormUrlEncoded
    @POST("v1/flipboard/resendVerificationEmail/{uid}")
    suspend fun resendVerification(@Field("service") service: String = "flipboard"): ApiResult<FlapResult, FlapResult>

    /**
     * Sends the host to the server for checking; the answer is a plain FlapResult, so callers read
     * its success flag.
     */
    @GET("v1/mastodon/verifyHost/{uid}")
    suspend fun verifyMastodonHost(@Query("host") hostName: String): ApiResult<FlapResult, FlapResult>

    /**
     * The same request shape as the host check above, for the service named in this path.
     */
    @GET("v1/pixelfed/verifyHost/{uid}")
    suspend fun verifyPixelfedHost(@Query("host") hostName: String): ApiResult<FlapResult, FlapResult>

    /**
     * The magazines whose update notifications the signed-in user has turned on, as the server
     * lists them; updateMagazineSubscriptions below changes that list.
     */
    @GET("v1/curator/magazineSubscriptions/{uid}")
    suspend fun getMagazineSubscriptions(): ApiResult<MagazineSubscriptionsResult, FlapResult>

    /** Turns notifications of the magazines [magazineIds] on ([subscribed]) or off. */
    @FormUrlEncoded
    @POST("v1/curator/updateMagazineSubscriptions/{uid}")
    suspend fun updateMagazineSubscriptions(
        @Field("subscribed") subscribed: Boolean,
        @Field("magazineId") magazineIds: List<String>,
    ): ApiResult<FlapResult, FlapResult>

    // --- Flipping ---

    /** What the server can tell about the page at [url] (title, description, author, images). */
    @GET("v1/social/urlMetadata/{uid}")
    suspend fun fetchUrlMetadata(@Query("url") url: String): ApiResult<FlipusResult, FlapResult>

    /** Reserves a url for an image about to be uploaded. */
    @POST("v1/flipboard/reserveURL/{uid}")
    suspend fun reserveUrl(): ApiResult<StringFlapResult, FlapResult>

    /** Uploads an image to the url reserved for it; the result holds the image's url. */
    @POST("v1/flipboard/uploadImage/{uid}")
    suspend fun uploadImage(
        @Query("width") width: Int,
        @Query("height") height: Int,
        @Query("url") reservedUrl: String,
        @Body image: RequestBody,
    ): ApiResult<StringFlapResult, FlapResult>

    /** Flips an item (by [itemId]) or a url ([source]) into a magazine, with a comment. */
    @FormUrlEncoded
    @POST("v1/social/shareWithComment/{uid}")
    suspend fun flip(
        @Field("text") status: String,
        @Field("oid") itemId: String?,
        @Field("target") magazineTarget: String?,
        @Field("url") source: String,
        @Field("service") targetServiceId: String?,
        @Field("userid") userId: String?,
        @Field("magazineUserid") magazineUserId: String?,
        @Field("mentionLinks") mentionLinks: List<String>,
    ): ApiResult<StringFlapResult, FlapResult>

    // --- Sharing ---

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    suspend fun shortenItemUrl(@Field("url") url: String, @Field("oid") id: String?): ApiResult<ShortenUrlResponse, FlapResult>

    /**
     * Shortens the link to a section; any of the three fields may be null, and Retrofit then
     * leaves it out of the form.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    suspend fun shortenSectionUrl(
        @Field("sectionid") remoteId: String?,
        @Field("title") title: String?,
        @Field("imageURL") imageUrl: String?,
    ): ApiResult<ShortenUrlResponse, FlapResult>

    // --- Boards (custom feeds) ---

    /** [filters] is the board's filter expression as JSON. */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    suspend fun createBoard(
        @Field("title") title: String,
        @Field("description") description: String,
        @Field("ranking") ranking: String,
        @Field("addSection") subsectionIds: List<String>,
        @Field("filters") filters: JsonElement,
    ): ApiResult<BoardsResult, FlapResult>

    /**
     * boardIds takes a single id here; the reply is the same BoardsResult that createBoard and
     * updateBoard return.
     */
    @GET("v1/flipboard/boards/{uid}")
    suspend fun getBoard(@Query("boardIds") boardId: String): ApiResult<BoardsResult, FlapResult>

    /** Changes only what is not null; [version] is the board version the change is based on. */
    @GET("v1/flipboard/updateBoard/{uid}")
    suspend fun updateBoard(
        @Query("boardId") boardId: String,
        @Query("version") version: Int,
        @Query("title") title: String?,
        @Query("description") description: String?,
        @Query("ranking") ranking: String?,
        @Query("addSection") addSectionIds: List<String>?,
        @Query("removeSection") removeSectionIds: List<String>?,
        @Query("filters") filters: JsonElement?,
    ): ApiResult<BoardsResult, FlapResult>

    // --- Search and sources ---

    @GET("v1/social/sectionSearch/{uid}?nostream=true")
    suspend fun searchCategories(@Query("q") query: String, @Query("limit") limit: Int): ApiResult<SearchCategoriesResult, FlapResult>

    /**
     * As in the category search above, nostream=true stays fixed in the url and q and limit are
     * appended after it, with the query text url-encoded by Retrofit.
     */
    @GET("v1/social/itemSearch/{uid}?nostream=true")
    suspend fun searchItems(@Query("q") query: String, @Query("limit") limit: Int): ApiResult<SearchItemsResult, FlapResult>

    /**
     * Adds a feed by its url and returns the server's RssFeedsResult.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/addRssFeed/{uid}")
    suspend fun addRssFeedSource(@Field("url") url: String): ApiResult<RssFeedsResult, FlapResult>

    /**
     * Each element becomes its own feedType parameter, so a list of a and b sends
     * feedType=a&feedType=b, and an empty list sends none.
     */
    @GET("v1/flipboard/recommendedFilters/{uid}")
    suspend fun recommendedFilters(@Query("feedType") feedTypes: List<String>): ApiResult<RecommendedFiltersResult, FlapResult>

    // --- Social activity: likes, comments, flips ---

    /** The activity (likes, comments, flips counts) of the items [socialIds]. */
    @FormUrlEncoded
    @POST("v1/social/activity/{uid}")
    suspend fun getActivity(@Field("oid") socialIds: Collection<String>): ApiResult<CommentaryResult, FlapResult>

    /**
     * The item id goes in the query string even though this is a POST; Retrofit sends an empty
     * body for it.
     */
    @POST("v1/social/like/{uid}")
    suspend fun likeItem(@Query("oid") socialId: String): ApiResult<FlapResult, FlapResult>

    /**
     * The counterpart of likeItem: the same query-only POST, answered with a plain FlapResult.
     */
    @POST("v1/social/unlike/{uid}")
    suspend fun unlikeItem(@Query("oid") socialId: String): ApiResult<FlapResult, FlapResult>

    /**
     * One oid parameter per item; global is sent as true or false.
     */
    @GET("v1/social/commentary/{uid}")
    suspend fun fetchCommentary(
        @Query("oid") socialIds: List<String>,
        @Query("global") global: Boolean,
    ): ApiResult<CommentaryResult, FlapResult>

    /** Comments of the items [socialIds], or the replies to [parentCommentId]. */
    @GET("v1/social/comments/{uid}")
    suspend fun fetchComments(
        @Query("oid") socialIds: List<String>,
        @Query("limit") limit: Int? = null,
        @Query("sort") sortOrder: String? = null,
        @Query("parentCommentId") parentCommentId: String? = null,
    ): ApiResult<CommentaryResult, FlapResult>

    /**
     * One comment by its id, wrapped in the same CommentaryResult as the list calls.
     */
    @GET("v1/social/comment/{uid}")
    suspend fun fetchComment(@Query("commentid") commentId: String): ApiResult<CommentaryResult, FlapResult>

    /**
     * Flips of the given items, one oid per item, as with fetchLikes.
     */
    @GET("v1/social/flips/{uid}")
    suspend fun fetchFlips(@Query("oid") socialIds: List<String>): ApiResult<CommentaryResult, FlapResult>

    /**
     * Likes of the given items, in the same CommentaryResult shape as the other commentary calls.
     */
    @GET("v1/social/likes/{uid}")
    suspend fun fetchLikes(@Query("oid") socialIds: List<String>): ApiResult<CommentaryResult, FlapResult>

    /**
     * Posts [text] on the thread [commentaryThreadId] (as a reply when [replyTargetCommentId] is
     * given); each mention link is one JSON string. [forceUpload] posts even after a toxicity
     * warning.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    suspend fun postComment(
        @Field("oid") commentaryThreadId: String,
        @Field("text") text: String,
        @Field("mentionLinks") mentionLinks: List<String>,
        @Field("parentCommentId") replyTargetCommentId: String?,
        @Field("force") forceUpload: Boolean,
    ): ApiResult<CommentPostResult, FlapResult>

    /**
     * oid carries remoteId and commentid carries commentaryId; the answer is only the FlapResult's
     * success flag.
     */
    @FormUrlEncoded
    @POST("v1/social/deleteComment/{uid}")
    suspend fun deleteComment(
        @Field("oid") remoteId: String,
        @Field("commentid") commentaryId: String,
    ): ApiResult<FlapResult, FlapResult>

    /** Reports a comment; same request as FlapApi.flagItem. */
    @GET("v1/social/flagItem/{uid}")
    suspend fun reportComment(
        @Query("oid") socialId: String?,
        @Query("section") sectionId: String?,
        @Query("url") url: String?,
        @Query("type") type: String,
        @Query("commentid") commentId: String?,
        @Query("fuid") flaggedUserId: String?,
    ): ApiResult<FlapResult, FlapResult>

    /**
     * Each id becomes its own serviceUserid parameter; service names the service those ids belong
     * to.
     */
    @GET("v1/social/block/{uid}")
    suspend fun blockUsers(
        @Query("serviceUserid") userIds: List<String>,
        @Query("service") service: String,
    ): ApiResult<FlapResult, FlapResult>
}
