package flipboard.service;

import Qf.C_2;
import Qf.E_2;

import Zc.l_2;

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

import sg.c_2;
import sg.d_2;
import sg.e_2;
import sg.f_2;
import sg.i_2;
import sg.k_2;
import sg.o_2;
import sg.s_2;
import sg.t_2;
import sg.w_2;
import sg.y_2;

/**
 * Retrofit-style service interface for the Flap backend. Each method only describes a request, and
 * nothing is sent until the returned value is subscribed to or executed. The {uid} placeholder in
 * most paths has no matching parameter here, so it is filled in before the request goes out.
 */
public interface FlapApi {
    /**
     * Form-encoded POST, so both passwords travel in the request body rather than in the URL.
     */
    @e_2
    @o_2("v1/flipboard/changePassword/{uid}")
    l_2<FlipboardBaseResponse> changePassword(@c_2("password") String password, @c_2("newPassword") String newPassword);

    /**
     * Ad details go in the JSON body, while the identifying fields are query parameters;
     * needsSignedUrl is sent as a literal true or false.
     */
    @o_2("v1/social/flagAd/{uid}")
    l_2<AdReportResponse> flagAd(@t_2("queryId") String queryId, @t_2("section") String section, @t_2("type") String type, @t_2("needsSignedUrl") boolean needsSignedUrl, @sg.a_2 AdReportingBodyFlapWrapper adReportingBodyFlapWrapper);

    @o_2("v1/social/like/{uid}")
    l_2<FlapObjectResult> like(@t_2("oid") String oid);

    @o_2("v1/social/unlike/{uid}")
    l_2<FlapObjectResult> unlike(@t_2("oid") String oid);

    /**
     * Adding a bookmark posts form fields, but deleting one sends the same two fields as query
     * parameters on a DELETE.
     */
    @e_2
    @o_2("v1/social/bookmark/{uid}")
    l_2<FlapObjectResult<Object>> addBookmark(@c_2("oid") String oid, @c_2("userid") String userId);

    @sg.b_2("v1/social/bookmark/{uid}")
    l_2<FlapObjectResult<Object>> deleteBookmark(@t_2("oid") String oid, @t_2("userid") String userId);

    /**
     * The service=flipboard query is fixed in the path, and the annotated parameters are appended
     * after it. A null pageKey is left out, which asks for the first page.
     */
    @f_2("v1/social/followers/{uid}?service=flipboard")
    l_2<UserListResult> getFollowers(@t_2("serviceUserid") String serviceUserId, @t_2("pageKey") String pageKey);

    @f_2("v1/social/share/{uid}")
    l_2<FlapObjectResult<Object>> getShare(@t_2("oid") String oid);

    /**
     * A list argument becomes one serviceUserid parameter per entry, so several users can be
     * unfollowed in one GET.
     */
    @f_2("v1/social/unfollow/{uid}")
    l_2<FlapObjectResult> unfollowUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service, @t_2("username") String username);

    @f_2("v1/social/follow/{uid}")
    l_2<FlapObjectResult> followUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service, @t_2("username") String username);

    /**
     * Each oid in the list becomes its own repeated form field.
     */
    @e_2
    @o_2("v1/social/activity/{uid}")
    l_2<CommentaryResult<FeedItem>> getActivity(@c_2("oid") List<String> oids);

    @f_2("v1/social/block/{uid}")
    l_2<FlapObjectResult> blockUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service);

    @f_2("v1/social/unblock/{uid}")
    l_2<FlapObjectResult> unblockUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service);

    @f_2("v1/social/registerNotification/{uid}")
    l_2<FlapObjectResult> registerNotification(@t_2("registrationId") String registrationId);

    @f_2("v1/social/unregisterNotification/{uid}")
    l_2<FlapObjectResult> unregisterNotification(@t_2("userid") String userId, @t_2("registrationId") String registrationId);

    @o_2("v1/flipboard/uploadImage/{uid}?type=Avatar")
    l_2<FlapObjectResult<String>> uploadAvatar(@sg.a_2 C_2 requestBody);

    @f_2("v1/flipboard/checkEmail/{uid}")
    l_2<CheckEmailResponse> checkEmail(@t_2("email") String email);

    @f_2("v1/flipboard/checkUsername/{uid}")
    l_2<CheckUsernameResponse> checkUsername(@t_2("username") String username);

    @o_2("v1/flipboard/logout/{uid}")
    l_2<Object> logout();

    /**
     * The map supplies extra form fields next to the explicit password and loginService. It must
     * not repeat those two keys, or the fields are sent twice.
     */
    @e_2
    @o_2("v1/users/xauthLogin/{uid}")
    l_2<UserInfo> xauthLogin(@d_2 Map<String, String> fields, @c_2("password") String password, @c_2("loginService") String loginService);

    @e_2
    @o_2("v1/flipboard/loginWithToken/{uid}")
    l_2<UserInfo> loginWithToken(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType);

    @e_2
    @o_2("v1/flipboard/loginWithSSOWithToken/{uid}")
    l_2<UserInfo> loginWithSso(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType, @c_2("api_server_url") String apiServerUrl);

    /**
     * The literal 0 takes the place of {uid}, because no user id exists before this login.
     */
    @o_2("v1/flipboard/loginWithMagicLink/0")
    l_2<UserInfo> loginWithMagicLink(@t_2("email") String email, @t_2("token") String token);

    @o_2("v1/flipboard/requestMagicLink")
    l_2<FlapObjectResult> requestMagicLink(@t_2("email") String email);

    /**
     * The endpoint is inserted without encoding, so it may hold slashes such as a multi-segment
     * path. Callers must pass an already-valid path fragment.
     */
    @e_2
    @o_2("{authEndpoint}/{uid}")
    l_2<UserInfo> loginWithEndpoint(@s_2(encoded = true, value = "authEndpoint") String authEndpoint, @d_2 Map<String, String> fields, @c_2("password") String password);

    @e_2
    @o_2("v1/flipboard/connectWithSSOWithToken/{uid}")
    l_2<UserInfo> connectWithSso(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType, @c_2("api_server_url") String apiServerUrl);

    @e_2
    @o_2("v1/flipboard/login/{uid}")
    l_2<UserInfo> login(@c_2("username") String username, @c_2("password") String password, @c_2("forgetCurrentAccount") Boolean forgetCurrentAccount);

    /**
     * The SL-Token value is sent as a request header rather than a form field.
     */
    @e_2
    @o_2("v1/flipboard/connect/{uid}")
    l_2<UserInfo> connectAccount(@c_2("email") String email, @c_2("realName") String realName, @c_2("password") String password, @c_2("image") String image, @c_2("from") String from, @i_2("SL-Token") String slToken);

    @e_2
    @o_2("v1/flipboard/updateAccount/{uid}")
    l_2<UserInfo> updateAccount(@c_2("email") String email, @c_2("password") String password);

    @e_2
    @o_2("v1/flipboard/updateEmail/{uid}")
    l_2<FlapObjectResult<String>> updateEmail(@c_2("email") String email);

    /**
     * The next three methods share one endpoint. Each sends only the fields it names, so a partial
     * update touches just those fields.
     */
    @e_2
    @o_2("v1/flipboard/updateAccountProfile/{uid}")
    l_2<UserInfo> updateProfile(@c_2("realName") String realName, @c_2("image") String image, @c_2("description") String description, @c_2("username") String username, @c_2("generateUsername") boolean generateUsername);

    @e_2
    @o_2("v1/flipboard/updateAccountProfile/{uid}")
    l_2<UserInfo> setPrivateProfile(@c_2("privateProfile") boolean privateProfile);

    @e_2
    @o_2("v1/flipboard/updateAccountProfile/{uid}")
    l_2<UserInfo> updateAccountProfileAp(@c_2("apEnabled") boolean apEnabled);

    @f_2("v1/flipboard/boards/{uid}")
    l_2<BoardsResponse> getBoards(@t_2("boardIds") String boardIds);

    /**
     * The same path as getBoards without boardIds, which asks for every board.
     */
    @f_2("v1/flipboard/boards/{uid}")
    l_2<BoardsResponse> getAllBoards();

    @f_2("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    l_2<RecommendedBoards> getRecommendedBoards();

    /**
     * All the updateBoard variants below share one GET endpoint and differ only in their query
     * keys. The version value goes with each change, and removeSection combined with addExclusion
     * can be sent in a single call.
     */
    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardInfo(@t_2("boardId") String boardId, @t_2("title") String title, @t_2("description") String description, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> addBoardExclusion(@t_2("boardId") String boardId, @t_2("addExclusion") String addExclusion, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardExclusions(@t_2("boardId") String boardId, @t_2("addExclusion") List<String> addExclusions, @t_2("removeExclusion") List<String> removeExclusions, @t_2("ranking") String ranking, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardAddSection(@t_2("boardId") String boardId, @t_2("addSection") String addSection, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardSections(@t_2("boardId") String boardId, @t_2("addSection") List<String> addSections, @t_2("removeSection") List<String> removeSections, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardMagazines(@t_2("boardId") String boardId, @t_2("addMagazines") List<String> addMagazines, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> removeBoardSection(@t_2("boardId") String boardId, @t_2("removeSection") String removeSection, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    l_2<BoardsResponse> updateBoardRemoveSections(@t_2("boardId") String boardId, @t_2("removeSection") List<String> removeSections, @t_2("addExclusion") List<String> addExclusions, @t_2("version") int version);

    /**
     * Creating a board is a form POST here, but createBoardWithTopic sends the same addSection
     * list as query parameters on a GET.
     */
    @e_2
    @o_2("v1/flipboard/createBoard/{uid}")
    l_2<BoardsResponse> createBoard(@c_2("title") String title, @c_2("description") String description, @c_2("addSection") List<String> addSections);

    @f_2("v1/flipboard/createBoard/{uid}")
    l_2<BoardsResponse> createBoardWithTopic(@t_2("title") String title, @t_2("rootTopic") String rootTopic, @t_2("addSection") List<String> addSections);

    @f_2("v1/flipboard/customizeBoard/{uid}")
    l_2<CustomizeBoardResponse> getCustomizeBoard(@t_2("topicId") String topicId);

    @f_2("v1/flipboard/sectionContentGuide/{uid}")
    l_2<ContentGuideResponse> getSectionContentGuide(@t_2("section") String section);

    @f_2("v1/flipboard/deleteBoards/{uid}")
    l_2<FlipboardBaseResponse> deleteBoards(@t_2("boardId") List<String> boardIds);

    /**
     * The category and nostream flags are fixed in the path. Only the query and paging hint vary.
     */
    @f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    l_2<SearchResultStream> searchSections(@t_2("q") String query, @t_2("see_more") String seeMore);

    @f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    l_2<SearchResultStream> searchSectionsAggregate(@t_2("q") String query, @t_2("aggregate_result_count") Integer aggregateResultCount);

    /**
     * The raw response body is returned unparsed, so the caller must read and close it.
     */
    @f_2("v1/social/sectionSearch/{uid}")
    l_2<E_2> searchSectionsQuery(@t_2("q") String query);

    @f_2("v1/social/sectionSearch/{uid}?categories=medium2")
    l_2<E_2> searchSectionsMedium(@t_2("q") String query, @t_2("see_more") String seeMore);

    /**
     * pageKey=local is fixed, and lat and lon are formatted from doubles.
     */
    @f_2("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    l_2<NearbyLocationResponse> getNearbyLists(@t_2("lat") double lat, @t_2("lon") double lon);

    @e_2
    @o_2("v1/social/lengthenURL/{uid}")
    l_2<LengthenURLResponse> lengthenUrl(@c_2("url") String url);

    /**
     * The dotted key event_data.rootTopic is sent as a literal form field name.
     */
    @e_2
    @o_2("v1/social/shortenSection/{uid}")
    l_2<ShortenSectionResponse> shortenSection(@c_2("sectionid") String sectionId, @c_2("title") String title, @c_2("imageURL") String imageUrl, @c_2("createAction") String createAction, @c_2("event_data.rootTopic") String rootTopic);

    @f_2("v1/social/getMyThanksLists/{uid}")
    l_2<MyListResult> getThanksLists(@t_2("pageKey") String pageKey);

    /**
     * The body must already be deflate-compressed form data to match these fixed headers. Retrofit
     * does not compress it.
     */
    @k_2({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @o_2("v1/social/putState/{uid}?type=user")
    l_2<UserState> putUserState(@t_2("userid") long userId, @t_2("revision") Integer revision, @sg.a_2 C_2 requestBody);

    @f_2("v1/social/getState/{uid}?type=user")
    l_2<UserState> getUserState(@t_2("revision") Integer revision);

    /**
     * Streaming keeps a large feed from being buffered in memory. The map adds further query
     * parameters next to the named ones.
     */
    @o_2("v1/users/updateFeed/{uid}")
    @w_2
    l_2<E_2> updateFeed(@t_2("sections") String sections, @t_2("wasAutoRefresh") boolean wasAutoRefresh, @t_2("limit") int limit, @t_2("coverSections") String coverSections, @t_2("ngl") boolean ngl, @sg.u_2 Map<String, Object> queryParams, @sg.a_2 C_2 requestBody);

    @f_2("v1/users/updateFeed/{uid}")
    l_2<E_2> updateFeedSections(@t_2("sections") String sections);

    @f_2("v1/social/unreadCount/{uid}")
    l_2<UnreadNotificationsResponse> getUnreadCount(@t_2("service") String service);

    /**
     * This variant asks for a non-streamed result that comes back parsed, unlike the streamed
     * calls around it.
     */
    @o_2("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    l_2<FeedItemStream> updateFeedStream(@t_2("sections") String sections);

    /**
     * pageKey is inserted as given, so it must already be URL-encoded.
     */
    @o_2("v1/users/updateFeed/{uid}")
    @w_2
    l_2<E_2> updateFeedPage(@t_2("sections") String sections, @t_2("limit") int limit, @t_2(encoded = true, value = "pageKey") String pageKey, @t_2("ngl") boolean ngl);

    @f_2("v1/social/flagItem/{uid}")
    l_2<FlipboardBaseResponse> flagItem(@t_2("oid") String oid, @t_2("section") String section, @t_2("url") String url, @t_2("type") String type, @t_2("commentid") String commentId, @t_2("fuid") String fuid);

    @f_2("v1/social/flagItem/{uid}")
    l_2<FlipboardBaseResponse> flagItemWithType(@t_2("oid") String oid, @t_2("section") String section, @t_2("url") String url, @t_2("type") String type);

    /**
     * The report type is fixed in the path, so flagUser never sends its own type parameter.
     */
    @f_2("v1/social/flagItem/{uid}?type=reportUser")
    l_2<FlipboardBaseResponse> flagUser(@t_2("fuid") String fuid, @t_2("section") String section);

    @f_2("v1/social/flagItem/{uid}")
    l_2<FlipboardBaseResponse> flagSection(@t_2("section") String section, @t_2("type") String type);

    @f_2("v1/community/join/{uid}")
    l_2<CommunityListResult> joinCommunity(@t_2("target") String target);

    @f_2("v1/community/unjoin/{uid}")
    l_2<CommunityListResult> unjoinCommunity(@t_2("target") String target);

    @f_2("v1/community/member/{uid}")
    l_2<CommunityListResult> getCommunityMembers(@t_2("ownerid") String ownerId);

    @f_2("v1/community/members/{uid}")
    l_2<ContributorsResponse> getCommunityMembersPage(@t_2("target") String target, @t_2("limit") int limit, @t_2("pageKey") String pageKey);

    @f_2("v1/community/members/{uid}?filter=experts")
    l_2<ContributorsResponse> getExpertMembers(@t_2("target") String target, @t_2("limit") int limit, @t_2("pageKey") String pageKey);

    @f_2("v1/curator/magazines/{uid}")
    l_2<MagazineListResult> getMagazines(@t_2("ownerid") String ownerId);

    @e_2
    @o_2("v1/curator/createMagazine/{uid}")
    l_2<CreateMagazineResponse> createMagazine(@c_2("title") String title, @c_2("description") String description, @c_2("magazineVisibility") String magazineVisibility);

    @e_2
    @o_2("v1/curator/moveMagazineAfterMagazine/{uid}")
    l_2<FlapObjectResult> moveMagazineAfter(@c_2("moveId") String moveId, @c_2("anchorId") String anchorId);

    @f_2("v1/curator/contributorMagazines/{uid}")
    l_2<MagazineListResult> getContributorMagazines(@t_2("contributorid") String contributorId);

    @f_2("v1/curator/magazineContributors/{uid}")
    l_2<ContributorsResponse> getMagazineContributors(@t_2("sectionid") String sectionId);

    @f_2("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    l_2<FlipboardBaseResponse> setMagazinePinnedItem(@t_2("target") String target, @t_2("value") String value);

    /**
     * The four keys in the path pair with the four value parameters in order. Reordering either
     * side breaks the pairing.
     */
    @f_2("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    l_2<FlipboardBaseResponse> editMagazine(@t_2("target") String target, @t_2("value") String visibility, @t_2("value") String title, @t_2("value") String description, @t_2("value") boolean contributorsCanInviteOthers);

    /**
     * The ETag and modification date make these conditional requests. A null header is left out,
     * so the file is fetched in full.
     */
    @f_2("v1/static/{fileName}")
    og.d_2<E_2> getStaticFile(@s_2("fileName") String fileName, @i_2("If-None-Match") String eTag, @i_2("If-Modified-Since") String lastModified, @t_2("lang") String lang, @t_2("locale") String locale);

    /**
     * Returns the full response so the caller can read status and headers, for example to store a
     * new ETag.
     */
    @f_2("v1/static/{fileName}")
    l_2<og.J_2<E_2>> getStaticFileWithHeaders(@s_2("fileName") String fileName, @i_2("If-None-Match") String eTag, @i_2("If-Modified-Since") String lastModified, @t_2("lang") String lang, @t_2("locale") String locale, @sg.u_2 Map<String, Object> queryParams);

    @f_2("v1/static/contentGuide.json?premium=1")
    l_2<ConfigContentGuide> getContentGuideConfig();

    @f_2("v1/social/blocks/{uid}")
    l_2<BlockedUsersResponse> getBlockedUsers(@t_2("service") String service);

    /**
     * Multipart upload to an absolute URL given at call time, with each cookie sent as its own
     * Cookie header. The three parts are named by their filenames.
     */
    @sg.l_2
    @sg.p_2
    l_2<og.J_2<E_2>> uploadStoryboard(@y_2 String url, @i_2("Cookie") Set<String> cookies, @sg.q_2("screenshot.jpg") C_2 screenshot, @sg.q_2("ad.json") C_2 adJson, @sg.q_2("metadata.json") C_2 metadataJson);

    @f_2("v1/packages/listPackages/{uid}")
    l_2<ListStoryboardsResponse> listPackages();

    /**
     * The version travels in the query while the favorite details are form fields.
     */
    @e_2
    @o_2("v1/userstate/addCarouselFavorites/{uid}")
    l_2<AddFavoritesResponse> addCarouselFavorites(@t_2("version") int version, @c_2("sectionId") String sectionId, @c_2("title") String title, @c_2("imageURL") String imageUrl);

    @e_2
    @o_2("v1/userstate/addCarouselFavorites/{uid}")
    l_2<AddFavoritesResponse> addCarouselSections(@t_2("version") int version, @c_2("sections") List<String> sections);

    @e_2
    @o_2("v1/userstate/removeCarouselFavorites/{uid}")
    l_2<FlapObjectResult> removeCarouselSections(@t_2("version") int version, @c_2("sections") List<String> sections);

    /**
     * The indexes are positions in the current favorites list at the given version.
     */
    @e_2
    @o_2("v1/userstate/moveCarouselFavorite/{uid}")
    l_2<FlapObjectResult> moveCarouselFavorite(@t_2("version") int version, @c_2("fromIndex") int fromIndex, @c_2("toIndex") int toIndex);

    @f_2("v1/userstate/getCarouselFavorites/{uid}")
    l_2<FavoritesResponse> getCarouselFavorites(@t_2("version") int version, @t_2("localTime") long localTime);

    @e_2
    @o_2("v1/userstate/optoutCarouselFavorite/{uid}")
    l_2<FavoritesResponse> addOptOutCarouselFavorites(@c_2("addSections") Iterable<String> addSections);

    @e_2
    @o_2("v1/userstate/optoutCarouselFavorite/{uid}")
    l_2<FavoritesResponse> removeOptOutCarouselFavorites(@c_2("removeSections") Iterable<String> removeSections);

    /**
     * The leading slash makes this path absolute from the host root, so any path prefix on the
     * base URL is ignored. Each id becomes a repeated edu_id parameter.
     */
    @f_2("/v1/users/edu")
    l_2<UserCommsResponse> getEduUsersById(@t_2("edu_id") String... eduIds);

    @f_2("/v1/users/edu")
    l_2<UserCommsResponse> getEduUserComms();

    @f_2("v1/flipboard/negativePreferences/{uid}")
    l_2<FlapObjectResult> postNegativePreference(@t_2("type") String type, @t_2("entity") String entity, @t_2("context") String context, @t_2("ts") long timestamp, @t_2("undo") boolean undo);

    /**
     * The fixed states and refreshFlipboard flags are added to every call.
     */
    @f_2("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    l_2<UserInfo> getUserInfo(@t_2("revisions") int revisions);
}
