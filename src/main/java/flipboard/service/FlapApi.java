/*
 * Declares the app's HTTP API as a Retrofit interface whose calls mostly return RxJava 3
 * Observables. Each annotated method maps its arguments onto the path, query, form fields, headers
 * or body of one request, and the response is converted into the named model type or handed back
 * as a raw ResponseBody. Most paths carry a {uid} segment that no parameter here binds. Several
 * methods share one endpoint and differ only in the keys they send, as the updateBoard group does.
 * The default methods at the end add no request logic; each forwards to an annotated method under
 * another name.
 */
package flipboard.service;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import io.reactivex.rxjava3.core.Observable;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface FlapApi {
    /**
     * Form-encoded POST: the current and new passwords both go in the request body as fields, not
     * in the URL.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(@Field("password") String password, @Field("newPassword") String newPassword);

    /**
     * Form-encoded POST; the password confirms the change. The answer holds the user's services,
     * the flipboard account with its new e-mail among them.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/changeEmail/{uid}")
    Observable<UserInfo> updateUserEmail(@Field("email") String email, @Field("password") String password);

    /**
     * The report object is written as the request body by the configured converter; the other four
     * arguments go in the query string, and the boolean is sent as true or false.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> flagAd(@Query("queryId") String queryId, @Query("section") String section, @Query("type") String type, @Query("needsSignedUrl") boolean needsSignedUrl, @retrofit2.http.Body AdReportingBodyFlapWrapper adReportingBodyFlapWrapper);

    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> like(@Query("oid") String oid);

    /**
     * Mirrors like: the same empty-body POST with the same oid query.
     */
    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlike(@Query("oid") String oid);

    /**
     * Form fields; a null userId is left out of the body, because Retrofit skips null field
     * values.
     */
    @FormUrlEncoded
    @POST("v1/social/bookmark/{uid}")
    Observable<FlapObjectResult<Object>> addBookmark(@Field("oid") String oid, @Field("userid") String userId);

    /**
     * A DELETE with the same two keys as addBookmark, here placed in the query string.
     */
    @retrofit2.http.DELETE("v1/social/bookmark/{uid}")
    Observable<FlapObjectResult<Object>> deleteBookmark(@Query("oid") String oid, @Query("userid") String userId);

    /**
     * The service key is fixed in the path; a null pageKey is simply omitted from the URL.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String serviceUserId, @Query("pageKey") String pageKey);

    @GET("v1/social/share/{uid}")
    Observable<FlapObjectResult<Object>> getShare(@Query("oid") String oid);

    /**
     * Each id becomes its own repeated key: ids [a, b] give serviceUserid=a&serviceUserid=b,
     * followed by service and username unless they are null.
     */
    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollowUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    /**
     * Same query shape as unfollowUsers, also sent as a GET.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> followUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    /**
     * Form-encoded; each oid is sent as a separate oid field, so one call covers many items.
     */
    @FormUrlEncoded
    @POST("v1/social/activity/{uid}")
    Observable<CommentaryResult<FeedItem>> getActivity(@Field("oid") List<String> oids);

    /**
     * Uses repeated serviceUserid keys as followUsers does, with the service alongside.
     */
    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> blockUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    /**
     * Undoes blockUsers with the same query shape.
     */
    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblockUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    /**
     * Sends the registration id as a query value on a GET.
     */
    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotification(@Query("registrationId") String registrationId);

    /**
     * Unlike registerNotification, this also sends the user id along with the registration id.
     */
    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotification(@Query("userid") String userId, @Query("registrationId") String registrationId);

    /**
     * The caller builds the request body, content type included; the type=Avatar query is fixed in
     * the path.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatar(@retrofit2.http.Body RequestBody requestBody);

    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsername(@Query("username") String username);

    /**
     * A POST with no body or parameters; the response is left as an untyped Object.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /**
     * Each map entry becomes a form field, and password and loginService are added after them; a
     * null map value makes Retrofit throw before anything is sent.
     */
    @FormUrlEncoded
    @POST("v1/users/xauthLogin/{uid}")
    Observable<UserInfo> xauthLogin(@FieldMap Map<String, String> fields, @Field("password") String password, @Field("loginService") String loginService);

    /**
     * The service, the access token and the token type go as form fields.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginWithToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType);

    /**
     * Same fields as loginWithToken, plus the server URL under the api_server_url key.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithSso(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    /**
     * The path holds a literal 0 in place of a {uid} segment, and email and token go in the query
     * of an otherwise empty POST.
     */
    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(@Query("email") String email, @Query("token") String token);

    /**
     * Has no user segment at all; only the email is sent, as a query value.
     */
    @POST("v1/flipboard/requestMagicLink")
    Observable<FlapObjectResult> requestMagicLink(@Query("email") String email);

    /**
     * encoded = true inserts authEndpoint unescaped, so a value such as v1/a/b keeps its slashes
     * as path separators; the map entries and the password are then sent as form fields.
     */
    @FormUrlEncoded
    @POST("{authEndpoint}/{uid}")
    Observable<UserInfo> loginWithEndpoint(@Path(encoded = true, value = "authEndpoint") String authEndpoint, @FieldMap Map<String, String> fields, @Field("password") String password);

    /**
     * Same field set as loginWithSso, posted to the connect variant of the endpoint.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSso(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    /**
     * A null forgetCurrentAccount is omitted; otherwise it is sent as true or false.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> login(@Field("username") String username, @Field("password") String password, @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    /**
     * Five form fields plus an SL-Token request header; a null header value is not sent.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connectAccount(@Field("email") String email, @Field("realName") String realName, @Field("password") String password, @Field("image") String image, @Field("from") String from, @Header("SL-Token") String slToken);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    Observable<UserInfo> updateAccount(@Field("email") String email, @Field("password") String password);

    /**
     * Sends only the email field; the answer wraps a single string result.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    /**
     * Each null field is left out, so a call can send just the values it sets; generateUsername is
     * a primitive and is always sent as true or false.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateProfile(@Field("realName") String realName, @Field("image") String image, @Field("description") String description, @Field("username") String username, @Field("generateUsername") boolean generateUsername);

    /**
     * Same endpoint as updateProfile, sending only the privateProfile flag.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> setPrivateProfile(@Field("privateProfile") boolean privateProfile);

    /**
     * The same endpoint again, with only the apEnabled flag.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateAccountProfileAp(@Field("apEnabled") boolean apEnabled);

    /**
     * boardIds is a single query string; when it is null the key is dropped and the request
     * matches getAllBoards.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoards(@Query("boardIds") String boardIds);

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    /**
     * The injectLocal flag is fixed in the path.
     */
    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> getRecommendedBoards();

    /**
     * Every updateBoard variant sends the board's version with its change; this one sets the title
     * and description.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardInfo(@Query("boardId") String boardId, @Query("title") String title, @Query("description") String description, @Query("version") int version);

    /**
     * Adds a single exclusion through the addExclusion key.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addBoardExclusion(@Query("boardId") String boardId, @Query("addExclusion") String addExclusion, @Query("version") int version);

    /**
     * Lists repeat their keys, so two exclusions give addExclusion=x&addExclusion=y; a null list
     * or a null ranking adds nothing.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardExclusions(@Query("boardId") String boardId, @Query("addExclusion") List<String> addExclusions, @Query("removeExclusion") List<String> removeExclusions, @Query("ranking") String ranking, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddSection(@Query("boardId") String boardId, @Query("addSection") String addSection, @Query("version") int version);

    /**
     * Adds and removes sections in one request; either list may be empty or null.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardSections(@Query("boardId") String boardId, @Query("addSection") List<String> addSections, @Query("removeSection") List<String> removeSections, @Query("version") int version);

    /**
     * The key here is the plural addMagazines, with one entry per magazine id.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardMagazines(@Query("boardId") String boardId, @Query("addMagazines") List<String> addMagazines, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeBoardSection(@Query("boardId") String boardId, @Query("removeSection") String removeSection, @Query("version") int version);

    /**
     * Removes sections and adds exclusions in the same request.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSections(@Query("boardId") String boardId, @Query("removeSection") List<String> removeSections, @Query("addExclusion") List<String> addExclusions, @Query("version") int version);

    /**
     * A POST with form fields; each section id is sent as a repeated addSection field.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Field("title") String title, @Field("description") String description, @Field("addSection") List<String> addSections);

    /**
     * Unlike createBoard, this is a GET that carries everything in the query, plus a root topic.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoardWithTopic(@Query("title") String title, @Query("rootTopic") String rootTopic, @Query("addSection") List<String> addSections);

    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> getCustomizeBoard(@Query("topicId") String topicId);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getSectionContentGuide(@Query("section") String section);

    /**
     * Deletes several boards at once through repeated boardId keys.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> boardIds);

    /**
     * categories and nostream are fixed in the path, and the whole answer is parsed into one
     * SearchResultStream.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSections(@Query("q") String query, @Query("see_more") String seeMore);

    /**
     * The count is an Integer so that a null value leaves the key out.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSectionsAggregate(@Query("q") String query, @Query("aggregate_result_count") Integer aggregateResultCount);

    /**
     * Returned as a raw ResponseBody; the caller reads and parses it.
     */
    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> searchSectionsQuery(@Query("q") String query);

    /**
     * Keeps categories=medium2 but drops nostream, and the body is left raw for the caller.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> searchSectionsMedium(@Query("q") String query, @Query("see_more") String seeMore);

    /**
     * The coordinates are written as decimal strings, such as 37.5; pageKey=local is fixed in the
     * path.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLists(@Query("lat") double lat, @Query("lon") double lon);

    /**
     * Form-encoded, so the URL to resolve is sent in the body.
     */
    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenUrl(@Field("url") String url);

    /**
     * The field name event_data.rootTopic is sent literally, dot included.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionId, @Field("title") String title, @Field("imageURL") String imageUrl, @Field("createAction") String createAction, @Field("event_data.rootTopic") String rootTopic);

    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getThanksLists(@Query("pageKey") String pageKey);

    /**
     * The Content-Encoding header declares the body deflate-compressed, so the caller must pass an
     * already deflated body; userid and revision join the fixed type=user query.
     */
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(@Query("userid") long userId, @Query("revision") Integer revision, @retrofit2.http.Body RequestBody requestBody);

    /**
     * A null revision omits the key.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeed(@Query("sections") String sections, @Query("wasAutoRefresh") boolean wasAutoRefresh, @Query("limit") int limit, @Query("coverSections") String coverSections, @Query("ngl") boolean ngl, @retrofit2.http.QueryMap Map<String, Object> queryParams, @retrofit2.http.Body RequestBody requestBody);

    /**
     * The GET form of updateFeed, with only the sections key.
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> updateFeedSections(@Query("sections") String sections);

    @GET("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Query("service") String service);

    /**
     * nostream=1 and flushCache=1 are fixed, and the answer is parsed whole into a FeedItemStream
     * rather than streamed.
     */
    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    Observable<FeedItemStream> updateFeedStream(@Query("sections") String sections);

    /**
     * pageKey is encoded = true, so it is inserted as given and must already be URL-encoded.
     */
    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeedPage(@Query("sections") String sections, @Query("limit") int limit, @Query(encoded = true, value = "pageKey") String pageKey, @Query("ngl") boolean ngl);

    /**
     * Null arguments are dropped from the query, so only the keys given are sent.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type, @Query("commentid") String commentId, @Query("fuid") String fuid);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemWithType(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type);

    /**
     * type=reportUser is fixed in the path; the user id goes as fuid.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> flagUser(@Query("fuid") String fuid, @Query("section") String section);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagSection(@Query("section") String section, @Query("type") String type);

    /**
     * target names the community; unjoinCommunity below takes the same key.
     */
    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunity(@Query("target") String target);

    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> unjoinCommunity(@Query("target") String target);

    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getCommunityMembers(@Query("ownerid") String ownerId);

    /**
     * limit and pageKey page through the members; a null pageKey is omitted.
     */
    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityMembersPage(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String pageKey);

    /**
     * Same paging as getCommunityMembersPage, with the experts filter fixed in the path.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getExpertMembers(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getMagazines(@Query("ownerid") String ownerId);

    /**
     * Form-encoded; the visibility is sent as the plain string given.
     */
    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(@Field("title") String title, @Field("description") String description, @Field("magazineVisibility") String magazineVisibility);

    /**
     * Places moveId directly after anchorId in the magazine order.
     */
    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazineAfter(@Field("moveId") String moveId, @Field("anchorId") String anchorId);

    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String contributorId);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> getMagazineContributors(@Query("sectionid") String sectionId);

    /**
     * The editMagazine endpoint with the key fixed to magazinePinnedItem; value is the item to
     * pin.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    Observable<FlipboardBaseResponse> setMagazinePinnedItem(@Query("target") String target, @Query("value") String value);

    /** Accepts an invite to contribute to the magazine [target], proven by the invite's token. */
    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<FlipboardBaseResponse> acceptContributorInvite(@Query("target") String target, @Query("token") String token);

    /**
     * Keys and values pair by position: the four keys in the path are followed by target and then
     * the four value params in argument order, giving
     * ?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers&target=m&value=public&value=T&value=D&value=true,
     * so reordering the parameters would mismatch them.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> editMagazine(@Query("target") String target, @Query("value") String visibility, @Query("value") String title, @Query("value") String description, @Query("value") boolean contributorsCanInviteOthers);

    /**
     * Returns a plain Call rather than an Observable, to be run with execute or enqueue; null
     * If-None-Match or If-Modified-Since values are not sent.
     */
    @GET("v1/static/{fileName}")
    retrofit2.Call<ResponseBody> getStaticFile(@Path("fileName") String fileName, @Header("If-None-Match") String eTag, @Header("If-Modified-Since") String lastModified, @Query("lang") String lang, @Query("locale") String locale);

    /**
     * Wrapping the body in a Response exposes the status and headers, such as 304 Not Modified or
     * a new ETag, for the conditional headers passed in.
     */
    @GET("v1/static/{fileName}")
    Observable<retrofit2.Response<ResponseBody>> getStaticFileWithHeaders(@Path("fileName") String fileName, @Header("If-None-Match") String eTag, @Header("If-Modified-Since") String lastModified, @Query("lang") String lang, @Query("locale") String locale, @retrofit2.http.QueryMap Map<String, Object> queryParams);

    /**
     * The file name and premium flag are fixed, and there is no user segment.
     */
    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> getContentGuideConfig();

    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> getBlockedUsers(@Query("service") String service);

    @retrofit2.http.Multipart
    @retrofit2.http.PUT
    Observable<retrofit2.Response<ResponseBody>> uploadStoryboard(@Url String url, @Header("Cookie") Set<String> cookies, @retrofit2.http.Part("screenshot.jpg") RequestBody screenshot, @retrofit2.http.Part("ad.json") RequestBody adJson, @retrofit2.http.Part("metadata.json") RequestBody metadataJson);

    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> listPackages();

    /**
     * version goes in the query, while the favourite's fields go in the form body.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavorites(@Query("version") int version, @Field("sectionId") String sectionId, @Field("title") String title, @Field("imageURL") String imageUrl);

    /**
     * Same endpoint, adding several sections at once as repeated sections fields.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselSections(@Query("version") int version, @Field("sections") List<String> sections);

    /**
     * Removes entries using the same repeated sections field.
     */
    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeCarouselSections(@Query("version") int version, @Field("sections") List<String> sections);

    /**
     * Moves one entry from fromIndex to toIndex, with both indexes sent as form fields.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveCarouselFavorite(@Query("version") int version, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    /**
     * localTime is a long and is sent as its decimal string.
     */
    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getCarouselFavorites(@Query("version") int version, @Query("localTime") long localTime);

    /**
     * Any Iterable works here; each element becomes a repeated addSections field.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> addOptOutCarouselFavorites(@Field("addSections") Iterable<String> addSections);

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> removeOptOutCarouselFavorites(@Field("removeSections") Iterable<String> removeSections);

    /**
     * The leading slash resolves against the host root, dropping any path in the base URL; each id
     * becomes a repeated edu_id key.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsersById(@Query("edu_id") String... eduIds);

    /**
     * Same root-relative path, without ids.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUserComms();

    /**
     * All five values go in the query; undo is always sent as true or false.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> postNegativePreference(@Query("type") String type, @Query("entity") String entity, @Query("context") String context, @Query("ts") long timestamp, @Query("undo") boolean undo);

    /**
     * The two state keys are fixed in the path; revisions is a primitive int and is always sent.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> getUserInfo(@Query("revisions") int revisions);

    // ---- The same requests under the names other callers use ------------------------------------

    /**
     * The stories of a "more stories" section link: that section's feed, streamed like any other
     * feed (the related stories come as group items).
     */
    default Observable<ResponseBody> getRelatedStories(String sectionId) {
        // Passes the section id to updateFeedSections as its sections value.
        return updateFeedSections(sectionId);
    }

    /** Adds the magazines [addMagazines] to the board [boardId] (at the board's [version]). */
    default Observable<BoardsResponse> updateBoardAddMagazines(String boardId, List<String> addMagazines, int version) {
        // A plain alias; the arguments pass through in the same order.
        return updateBoardMagazines(boardId, addMagazines, version);
    }

    /** The board's info (its TocSection, with subsections, exclusions and ranking). */
    default Observable<BoardsResponse> getBoardInfo(String boardId) {
        // Sends the id as boardIds, so only the one board is requested.
        return getBoards(boardId);
    }

    /**
     * Forwards to updateBoardSections unchanged.
     */
    default Observable<BoardsResponse> updateBoard(String boardId, List<String> addSections, List<String> removeSections, int version) {
        return updateBoardSections(boardId, addSections, removeSections, version);
    }

    /**
     * Forwards all five arguments to updateBoardExclusions.
     */
    default Observable<BoardsResponse> updateBoardAddAndRemoveExclusionsAndRanking(String boardId, List<String> addExclusions, List<String> removeExclusions, String ranking, int version) {
        return updateBoardExclusions(boardId, addExclusions, removeExclusions, ranking, version);
    }

    default Observable<CustomizeBoardResponse> customizeBoard(String topicId) {
        return getCustomizeBoard(topicId);
    }

    default Observable<ContentGuideResponse> getContentGuide(String section) {
        return getSectionContentGuide(section);
    }

    /** Turns the user's fediverse (ActivityPub) federation on or off. */
    default Observable<UserInfo> updateMeldeTorFederation(boolean enabled) {
        // Sends apEnabled as the given flag.
        return updateAccountProfileAp(enabled);
    }

    /** Makes the user's profile private, or public again. */
    default Observable<UserInfo> updateUserProfilePrivacy(boolean isPrivate) {
        return setPrivateProfile(isPrivate);
    }

    default Observable<FlapObjectResult> follow(List<String> serviceUserIds, String service, String username) {
        return followUsers(serviceUserIds, service, username);
    }

    default Observable<FlapObjectResult<Object>> removeBookmark(String oid, String userId) {
        return deleteBookmark(oid, userId);
    }

    default Observable<ContributorsResponse> magazineContributors(String sectionId) {
        return getMagazineContributors(sectionId);
    }

    default Observable<ContributorsResponse> getCommunityGroupMembers(String target, int limit, String pageKey) {
        return getCommunityMembersPage(target, limit, pageKey);
    }

    default Observable<ContributorsResponse> getCommunityGroupExperts(String target, int limit, String pageKey) {
        return getExpertMembers(target, limit, pageKey);
    }

    /** The communities (group magazines) the user belongs to. */
    default Observable<CommunityListResult> getUserCommunityGroups(String userId) {
        // The user id is sent as ownerid to the community member endpoint.
        return getCommunityMembers(userId);
    }

    default Observable<ListStoryboardsResponse> getStoryboardsList() {
        return listPackages();
    }

    /**
     * Wraps the single id in the varargs array, which gives one edu_id key.
     */
    default Observable<UserCommsResponse> getUserCommsById(String userCommsId) {
        return getEduUsersById(userCommsId);
    }

    /** The items of a personalised section, in one (non-streamed) response. */
    default Observable<FeedItemStream> getForYouRecommendations(String sections) {
        return updateFeedStream(sections);
    }

    default Observable<LengthenURLResponse> lengthenURL(String url) {
        return lengthenUrl(url);
    }

    /** Reports a comment: the item's flag request with the comment and its author. */
    default Observable<FlipboardBaseResponse> flagComment(String oid, String section, String url, String type, String commentId, String commentAuthorId) {
        // commentAuthorId is sent as the fuid key.
        return flagItem(oid, section, url, type, commentId, commentAuthorId);
    }

    /** Search results per category (topics, magazines, profiles ...); a null count takes the server's. */
    default Observable<SearchResultStream> sectionSearch(String query, Integer aggregateResultCount) {
        return searchSectionsAggregate(query, aggregateResultCount);
    }

    /** All results of one category. */
    default Observable<SearchResultStream> sectionSearchSeeMore(String query, String seeMore) {
        // The category goes in the see_more key.
        return searchSections(query, seeMore);
    }

    /** The categories of one type, streamed as consecutive JSON objects. */
    default Observable<ResponseBody> sectionSearchByType(String query, String type) {
        // type is passed as see_more on the medium2 search.
        return searchSectionsMedium(query, type);
    }

    /** Every result item, streamed as consecutive JSON objects. */
    default Observable<ResponseBody> sectionFullSearch(String query) {
        return searchSectionsQuery(query);
    }

    default Observable<FavoritesResponse> getFavorites(int version, long localTime) {
        return getCarouselFavorites(version, localTime);
    }

    default Observable<AddFavoritesResponse> addFavorite(int version, String sectionId, String title, String imageUrl) {
        return addCarouselFavorites(version, sectionId, title, imageUrl);
    }

    default Observable<AddFavoritesResponse> addFavorites(int version, List<String> sections) {
        return addCarouselSections(version, sections);
    }

    default Observable<FlapObjectResult> removeFavorites(int version, List<String> sections) {
        return removeCarouselSections(version, sections);
    }

    default Observable<FlapObjectResult> moveFavorite(int version, int fromIndex, int toIndex) {
        return moveCarouselFavorite(version, fromIndex, toIndex);
    }

    /**
     * Accepts a List and passes it on as the Iterable the endpoint takes.
     */
    default Observable<FavoritesResponse> optOutCarouselFavorite(List<String> sections) {
        return addOptOutCarouselFavorites(sections);
    }

    default Observable<FavoritesResponse> removeOptOutCarouselFavorite(List<String> sections) {
        return removeOptOutCarouselFavorites(sections);
    }

    /**
     * Sends a feedback answer: the report type (or survey id) and the chosen entry, empty when
     * there is none.
     */
    @GET("v1/flipboard/sendFeedback/{uid}")
    Observable<FlipboardBaseResponse> sendFeedback(@Query("type") String type, @Query("entry") String entry);
}
