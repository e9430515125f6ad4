/*
 * Builds and caches the HTTP client and the Retrofit API service, and wraps API calls in Rx
 * streams for search, likes, boards, sharing, user state, static files and user communications.
 * Two interceptors run on both the plain client and the service. One adds common query parameters
 * and a user agent; the other adds user, job and device identifiers. The service can also peek at
 * responses for a server-ordered user reset when the config enables it. Clients, device strings
 * and the app id are built lazily on first use and then reused, so the base URL and the reset flag
 * are read only once. Many public members are aliases that return the same cached service or call
 * another method.
 */
package flipboard.service

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

import android.os.Build

import app.ads2.CrashReporter
import app.ads2.UiHelper

import app.di.LocaleOverrideManager

import features.FeatureFlags

import app.math.DisplayUtils
import app.math.RxUtils
import app.math.StringFormatter
import app.math.UrlUtils

import app.rx.ObservableUnwrapper

import app.settings.InternalToolsFragment

import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function

import com.google.gson.reflect.TypeToken

import flipboard.activities.FlipboardActivity
import flipboard.json.Json
import flipboard.model.BoardsResponse
import flipboard.model.CommunityListResult
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.SearchResultStream
import flipboard.model.TocSection
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsResponse
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class FlipboardApiClient {
    /**
     * Kotlin's default lazy is synchronized, so each of these strings is built once even when it
     * is first read from several threads at the same time.
     */
    private val cachedDeviceInfo: String by lazy { buildDeviceInfo() }
    private val cachedDeviceModel: String by lazy { buildDeviceModel() }
    private val cachedAppId: String by lazy { buildAppId() }

    // Adds the common query parameters and the user agent to every request.
    private val requestInterceptor: Interceptor = Interceptor { chain ->
        val originalUrl = chain.request().url
        // Read on every request rather than cached: TV devices send app=briefingplus and all
        // others send app=flipboard.
        val app = if (FlipboardManager.instance.isTvDevice) "briefingplus" else "flipboard"
        val urlBuilder = originalUrl.newBuilder()
        // addQueryParameter appends rather than replaces, so a URL that already carries ver or
        // device ends up with two copies of it.
        urlBuilder.addQueryParameter("ver", getAppId())
        urlBuilder.addQueryParameter("device", getDeviceInfo())
        // locale and lang are added only when the caller left them out, so a request that sets its
        // own value keeps it; locale_cg is always appended.
        if (originalUrl.queryParameter("locale") == null) {
            urlBuilder.addQueryParameter("locale", LocaleOverrideManager.currentLocaleTag)
        }
        if (originalUrl.queryParameter("lang") == null) {
            urlBuilder.addQueryParameter("lang", Locale.getDefault().language)
        }
        urlBuilder.addQueryParameter("locale_cg", ContentGuideRepository.getContentGuideLocale())
        // The "%.1f" pattern keeps one decimal place of the screen diagonal.
        urlBuilder.addQueryParameter("screensize", StringFormatter.format("%.1f", FlipboardManager.instance.screenDiagonal))
        urlBuilder.addQueryParameter("app", app)
        if (FeatureFlags.nomadsMagazines) {
            urlBuilder.addQueryParameter("variant", "ngl")
        }
        // The builder starts from the original request, so the method, headers and body are kept
        // and only the URL and the user agent change.
        val requestBuilder = chain.request().newBuilder()
        requestBuilder.url(urlBuilder.build())
        val userAgent = DisplayUtils.getUserAgentPair(FlipboardManager.instance.context).first
        // With no user agent from DisplayUtils, the request keeps whatever User-Agent header it
        // already had; header() would otherwise replace it.
        if (userAgent != null) {
            requestBuilder.header("User-Agent", UiHelper.formatFlipboardAndroidUserAgent(userAgent))
        }
        chain.proceed(requestBuilder.build())
    }
    /**
     * A single instance is shared by the plain client and the service client.
     */
    private val userIdInterceptor = UserIdInterceptor()

    // Peeks at the response body to detect a server-requested user reset.
    private val resetUserInterceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())
        if (response.body != null) {
            try {
                // Any parse failure, such as a body cut off at the 5000-byte limit or one that is
                // not JSON, is caught here, so reset detection never turns into a request error.
                handleResetResponse(response.peekBody(5000))
            } catch (e: Exception) {}
        }
        response
    }
    /**
     * The plain client and the service get separate OkHttp clients built from the same base
     * client; only the service's client can carry the reset interceptor.
     */
    private val cachedHttpClient: OkHttpClient by lazy { buildHttpClient() }
    private val cachedApiService: FlapApi by lazy { buildApiService() }

    /**
     * For example, version name "4.3.2 beta" with build number 5123 gives "4.3.2.5123"; a name
     * without a space is kept whole.
     */
    private fun buildAppId(): String {
        var version = FlipboardManager.instance.versionName
        val spaceIndex = version.indexOf(' ')
        // A space at index 0 does not trigger truncation, because the check needs an index greater
        // than zero.
        if (spaceIndex > 0) {
            version = version.substring(0, spaceIndex)
        }
        return "$version.${FlipboardManager.instance.buildNumber}"
    }

    /**
     * The RxJava3 adapter lets FlapApi methods return Observable or Single, and the Gson converter
     * uses the app's shared Gson instance.
     */
    private fun newRetrofitBuilder(httpClient: OkHttpClient): Retrofit.Builder {
        val builder = Retrofit.Builder()
        builder.addCallAdapterFactory(retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory.create())
        builder.client(httpClient)
        val baseUrl = FlapBaseUrlSettings.baseUrl
        // Retrofit rejects a base URL without a trailing slash, so one is added when it is
        // missing: ".../v1" becomes ".../v1/".
        builder.baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        builder.addConverterFactory(GsonConverterFactory.create(Json.getGson()))
        return builder
    }

    /**
     * Only the first element of the streamed JSON is read, and the user is reset only when that
     * element reports isResetUser.
     */
    private fun handleResetResponse(responseBody: ResponseBody) {
        val typeToken = object : TypeToken<ResetUserResponse>() {}
        val stream = Json.fromJsonStreamingGson(responseBody.byteStream(), typeToken)
        if (stream.hasNext() && stream.next().isResetUser()) {
            FlipboardManager.instance.onUserReset()
        }
        stream.close()
    }

    // Fills in the user and job ids and replaces a "{uid}" path segment with the user id.
    class UserIdInterceptor internal constructor() : Interceptor {
        /**
         * The userid parameter is added only when it is absent, so a caller can address another
         * user; jobid, udid and tuuid are always appended.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalUrl = chain.request().url
            val userid = originalUrl.queryParameter("userid")
            val jobId = FlipboardManager.instance.networkManager.getJobId()
            val urlBuilder = originalUrl.newBuilder()
            val currentUserId = FlipboardManager.instance.user.uid
            if (userid == null) {
                urlBuilder.addQueryParameter("userid", currentUserId)
            }
            urlBuilder.addQueryParameter("jobid", jobId)
            urlBuilder.addQueryParameter("udid", FlipboardManager.instance.udid)
            urlBuilder.addQueryParameter("tuuid", FlipboardManager.instance.tuuid)
            // A "{uid}" placeholder segment is replaced with the explicit userid query value when
            // one is given, and otherwise with the current user's uid. A placeholder at index 0 is
            // left unchanged, because the check needs an index greater than zero.
            val pathIndex = originalUrl.pathSegments.indexOf("{uid}")
            if (pathIndex > 0) {
                val id = userid ?: currentUserId
                // If both the query userid and the current uid are null, the !! throws and the
                // request fails before it reaches the network.
                urlBuilder.setPathSegment(originalUrl.pathSegments.indexOf("{uid}"), id!!)
            }
            val requestBuilder = chain.request().newBuilder()
            requestBuilder.url(urlBuilder.build())
            val udid = FlipboardManager.instance.udid
            // The tracing header is sent only when the udid is known and internal tools force
            // server tracing; its value is the udid and the job id joined by a hyphen.
            if (udid != null && InternalToolsFragment.isServerTracingForced) {
                requestBuilder.addHeader("jaeger-debug-id", "$udid-$jobId")
            }
            return chain.proceed(requestBuilder.build())
        }
    }

    private fun buildHttpClient(): OkHttpClient {
        val builder = FlipboardManager.instance.networkManager.getBaseHttpClient().newBuilder()
        val interceptors = builder.interceptors()
        // Each add at index 0 goes in front of the previous one, so requestInterceptor runs first
        // and userIdInterceptor second, both ahead of the base client's own interceptors, which
        // therefore see the final URL.
        interceptors.add(0, userIdInterceptor)
        interceptors.add(0, requestInterceptor)
        return builder.build()
    }

    /**
     * The config flag is read once, when the lazy service is first built, so changing it later has
     * no effect on this instance.
     */
    private fun buildApiService(): FlapApi {
        val builder = FlipboardManager.instance.networkManager.getBaseHttpClient().newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(0, userIdInterceptor)
        interceptors.add(0, requestInterceptor)
        if (ConfigManager.getConfig().enableResetUserInterceptor) {
            // Added at the end of the list, the reset interceptor is the innermost application
            // interceptor and sees the response before the outer ones do.
            interceptors.add(resetUserInterceptor)
        }
        return newRetrofitBuilder(builder.build()).build().create(FlapApi::class.java)
    }

    /**
     * The device type, manufacturer, model and SDK level are joined with hyphens; spaces or
     * hyphens inside the model are not escaped.
     */
    private fun buildDeviceInfo(): String {
        val deviceType = FlipboardManager.instance.deviceType
        return StringFormatter.format(
            "%s-%s-%s-%s",
            deviceType,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.VERSION.SDK_INT
        )
    }

    private fun buildDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return StringFormatter.format("%s-%s", manufacturer, model)
    }

    /**
     * Same endpoint as searchAllCategories but with a result count, and mapped through the
     * topic/magazine filter at the end of the class.
     */
    fun searchCategoriesWithCount(searchQuery: String, resultCount: Int): Observable<List<SearchResultCategory>> {
        return RxUtils.applySchedulers(getApiService().sectionSearch(searchQuery, resultCount))
            .map(SearchCategoryFilter)
    }

    /**
     * Starting from Observable.just places the body building on a background scheduler; the inner
     * upload is also subscribed on the io scheduler.
     */
    fun updateUserState(newState: UserState): Observable<UserState> {
        return RxUtils.applyBackgroundSchedulers(Observable.just(newState))
            .flatMap { state ->
                val mediaType = "application/x-www-form-urlencoded;charset=UTF-8".toMediaType()
                // The JSON of the state's data is URL-encoded so that it can be the value of the
                // "data" form field, and the resulting body is gzip-wrapped before it is sent.
                val encodedData = UrlUtils.encodeUrlQuietly(Json.toJson(state.state.data))
                val body = ("data=$encodedData").toByteArray(Charsets.UTF_8).toRequestBody(mediaType)
                // The revision is sent as an Int via toInt, or null when the state has none.
                getApiService().putUserState(state.userid, state.state.revision?.toInt(), GzipRequestBody(body))
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            }
    }

    /**
     * The response is flattened into single items, filtered, and collected back into one list; the
     * Single emits after the source completes, and emits an empty list when no item passes the
     * filter.
     */
    fun fullSearchItems(searchQuery: String): Single<List<SearchResultItem>> =
        RxUtils.applySchedulers(getApiService().sectionFullSearch(searchQuery))
            .map(SearchResultsMapper)
            .flatMap(ObservableUnwrapper())
            .filter(SearchResultItemFilter)
            .toList()

    /**
     * A null count is passed here where searchCategoriesWithCount passes a number, and the result
     * goes through a different mapper.
     */
    fun searchAllCategories(searchQuery: String): Observable<List<SearchResultCategory>> {
        return RxUtils.applySchedulers(getApiService().sectionSearch(searchQuery, null))
            .map(NonEmptyCategoryFilter)
    }

    /**
     * Flattening means this can emit several responses, or none when no item passes
     * SectionHasItemsFilter.
     */
    fun searchSectionsByType(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        return RxUtils.applySchedulers(getApiService().sectionSearchByType(searchQuery, searchType))
            .map(SectionSearchResponseMapper)
            .flatMap(ObservableUnwrapper())
            .filter(SectionHasItemsFilter)
    }

    fun searchSeeMore(searchQuery: String, searchType: String): Observable<List<SearchResultCategory>> {
        return RxUtils.applySchedulers(getApiService().sectionSearchSeeMore(searchQuery, searchType))
            .map(NonEmptySectionCategoryFilter)
    }

    /**
     * The returned stream reports errors through ShareErrorHandler for the given activity and is
     * bound to that activity's lifecycle through its transformer.
     */
    fun shortenSection2(
        activity: FlipboardActivity,
        sectionId: String,
        title: String?,
        imageUrl: String?,
        invite: Boolean,
        rootTopicId: String?
    ): Observable<kotlin.Pair<String, String>> {
        // With invite false the parameter is null, which Retrofit leaves out of the query.
        val inviteParam = if (invite) "inviteToContribute" else null
        return RxUtils.wrapForUi(RxUtils.applySchedulers(getApiService().shortenSection(sectionId, title, imageUrl, inviteParam, rootTopicId))
            .map(ShortenSectionResultMapper))
            .doOnError(ShareErrorHandler(activity))
            .compose(activity.getLifecycleHelper().bindTransformer())
    }

    fun setItemLiked(
        contentItem: FeedItem,
        section: Section,
        flipboardSocialId: String,
        shouldLike: Boolean,
        service: String?,
        navFrom: String,
        isNavFromItemPromoted: Boolean
    ): Observable<FlapObjectResult<Any>> {
        // The item is marked liked or unliked on the service before the request is sent; the error
        // handler receives the same item, service and requested flag.
        contentItem.setLikedOnService(service, shouldLike)
        val apiRequest = if (shouldLike) {
            getApiService().like(flipboardSocialId)
        } else {
            getApiService().unlike(flipboardSocialId)
        }
        return RxUtils.applySchedulers(apiRequest)
            .doOnNext(LikeResponseConsumer(shouldLike, section, contentItem, isNavFromItemPromoted, navFrom))
            .doOnError(LikeErrorHandler(contentItem, service, shouldLike))
    }

    /**
     * The Call is created when fetchFile is invoked, but execute runs inside map on the scheduler
     * that applySchedulers sets. The stored ETag and modification date go to the server, and
     * language and region are sent as null.
     */
    fun fetchFile(
        fileName: String,
        storedETag: String?,
        storedLastModified: String?
    ): Observable<retrofit2.Response<ResponseBody>> =
        RxUtils.applySchedulers(Observable.just(getApiService().getStaticFile(fileName, storedETag, storedLastModified, null, null))
            .map(ResponseBodyMapper))
            .doOnNext(FlipboardHeaderCheck)

    fun flagComment2(
        section: Section,
        item: FeedItem,
        commentId: String,
        commentAuthorId: String,
        type: String
    ): Observable<FlipboardBaseResponse> {
        val sectionIdToReportWhenFlagged = item.sectionIdToReportWhenFlagged
        // The item's own report section id takes precedence; the section's id is used only when
        // the item has none.
        val flagSectionId = if (sectionIdToReportWhenFlagged != null) sectionIdToReportWhenFlagged else section.sectionId
        val referer = if (item.sourceURL == null) null else item.sourceURL
        return RxUtils.applySchedulers(
            getApiService().flagComment(
                item.socialActivityId,
                flagSectionId,
                referer,
                type,
                commentId,
                commentAuthorId
            )
        )
    }

    /**
     * No schedulers are applied here; with Retrofit's synchronous RxJava3 adapter, the request
     * runs on the subscribing thread.
     */
    fun fetchBoards(): Observable<BoardsResponse> =
        getApiService().getAllBoards().doOnNext(BoardSectionUpdater)

    /**
     * The given section's root topic is taken from the first board in the response.
     */
    fun fetchBoardsForSection(section: Section): Observable<BoardsResponse> =
        getApiService().getBoards(section.boardId).doOnNext(BoardRootTopicUpdater(section))

    fun getApiService(): FlapApi = cachedApiService

    fun getUserCommunities(): Observable<List<Magazine>> {
        val user = FlipboardManager.instance.user
        // Signed-out users get an empty list without a network call; signed-in users go through
        // the manager's content service rather than this instance.
        return if (user.isNotLoggedIn) {
            Observable.just(emptyList<Magazine>())
        } else {
            RxUtils.applySchedulers(FlipboardManager.instance.contentService.getApiService().getUserCommunityGroups(user.uid))
                .map(CommunityListMapper)
        }
    }

    fun getHttpClient(): OkHttpClient = cachedHttpClient

    fun getDeviceInfo(): String = cachedDeviceInfo

    /**
     * When no valid item has the id, the finder's first() throws NoSuchElementException; that
     * error is logged and then passed on to the subscriber.
     */
    fun fetchUserComms(userCommsId: String): Observable<UserCommsItem> =
        RxUtils.applySchedulers(getApiService().getUserCommsById(userCommsId))
            .map(UserCommsItemFinder(userCommsId))
            .doOnError(ErrorLogger)

    /** Makes a board named [title] that gathers the feeds [remoteIds] (a "bag" of sources). */
    fun createBagBoard(title: String, description: String?, remoteIds: List<String>): Observable<BoardsResponse> =
        getApiService().createBoard(title, description, remoteIds)

    /** Makes a magazine named [title] with the visibility key [visibility]. */
    fun createMagazine(title: String, description: String?, visibility: String): Observable<flipboard.createMagazine.CreateMagazineResponse> =
        getApiService().createMagazine(title, description, visibility)

    /**
     * For example, topicCount 5 and magazineCount 3 produce
     * ...PersonalizeForYouRec:magazineMoreFollow.limit=3:topicMoreFollow.limit=5; the magazine
     * limit comes first even though it is the second parameter.
     */
    fun fetchForYouRecommendations(topicCount: Int, magazineCount: Int): Observable<FeedItemStream> =
        getApiService().getForYouRecommendations(
            "auth/flipboard/maestra/PersonalizeForYouRec" +
                ":magazineMoreFollow.limit=" + magazineCount +
                ":topicMoreFollow.limit=" + topicCount
        )

    fun getDeviceModel(): String = cachedDeviceModel

    fun getAppId(): String = cachedAppId

    /**
     * After 10 seconds without a result the stream fails with a TimeoutException; only that error
     * type is logged, and all errors still reach the subscriber.
     */
    fun lengthenUrl(url: String): Observable<LengthenURLResponse> =
        RxUtils.applySchedulers(getApiService().lengthenURL(url))
            .timeout(10L, TimeUnit.SECONDS)
            .doOnError(TimeoutErrorLogger)

    /**
     * The Flap API (the Retrofit service), under the names callers use for it.
     */
    val api: FlapApi
        /**
         * The property getter's JVM name would be getApi and clash with the function getApi()
         * below, so it is renamed for the JVM.
         */
        @JvmName("apiProperty")
        get() = cachedApiService

    /**
     * Each of these aliases returns the same lazily built service as getApiService.
     */
    fun api(): FlapApi = cachedApiService

    fun getApi(): FlapApi = cachedApiService

    val apiService: FlapApi
        /**
         * Renamed because the default getter name getApiService would clash with the function of
         * that name.
         */
        @JvmName("apiServiceProperty")
        get() = cachedApiService

    fun flapApi(): FlapApi = cachedApiService

    fun apiClient(): FlapApi = cachedApiService

    fun getApiClient(): FlapApi = cachedApiService

    fun getFlapApi(): FlapApi = cachedApiService

    val client: FlapApi
        get() = cachedApiService

    val service: FlapApi
        get() = cachedApiService

    /**
     * Block lists and other calls about users.
     */
    val userService: FlapApi
        get() = cachedApiService

    /**
     * Premium content guide.
     */
    val premiumService: FlapApi
        get() = cachedApiService

    /**
     * Community leave requests.
     */
    val leaveRequest: FlapApi
        get() = cachedApiService

    /**
     * Login, connect and magic-link calls.
     */
    fun accountService(): FlapApi = cachedApiService

    /**
     * Nearby topics for a location.
     */
    fun getNearbyService(): FlapApi = cachedApiService

    /**
     * This client; the name callers use for it.
     */
    val flapClient: FlipboardApiClient
        /**
         * Renamed because the default getter name getFlapClient would clash with the function of
         * that name.
         */
        @JvmName("flapClientProperty")
        get() = this

    fun getFlapClient(): FlipboardApiClient = this

    /**
     * The client with the common query parameters, for requests made outside the Retrofit service.
     */
    val httpClient: OkHttpClient
        /**
         * Renamed because the default getter name getHttpClient would clash with the function of
         * that name.
         */
        @JvmName("httpClientProperty")
        get() = cachedHttpClient

    /**
     * The "ver" value sent with every request: the version name up to the first space, a dot and
     * the build number.
     */
    val version: String
        get() = getAppId()

    fun getAppVersion(): String = getAppId()

    /**
     * The "device" value sent with every request, for example "phone-Google-Pixel 7-34".
     */
    fun getDeviceName(): String = getDeviceInfo()

    /**
     * The connection type ("wifi", "mobile" or "none") sent with ad requests.
     */
    fun getQueryToken(): String = FlipboardManager.instance.networkManager.connectionType

    /**
     * Uploads the user's state; the same as updateUserState.
     */
    fun putState(newState: UserState): Observable<UserState> = updateUserState(newState)

    /**
     * Fetches the user's info from the server and applies it to the current user (services,
     * magazines, state). Emits true on success; an error when the fetch fails or an upload is
     * still pending.
     */
    fun refreshUser(): Observable<Boolean> =
        Observable.create { emitter ->
            FlipboardManager.instance.user.fetchUserInfo(object : FlapApi2.Callback<Any?> {
                // The fetched data is ignored; success emits true and then completes.
                override fun onSuccess(data: Any?) {
                    emitter.onNext(true)
                    emitter.onComplete()
                }

                override fun onError(error: String?) {
                    // tryOnError drops the error when the subscriber has already disposed, instead
                    // of passing it to RxJava's global error handler; a null message is replaced
                    // with a fixed text.
                    emitter.tryOnError(IllegalStateException(error ?: "user info could not be fetched"))
                }
            })
        }

    /**
     * A remote file by name from the static file endpoint, conditional on the stored ETag and
     * modification date.
     */
    fun fetchRemoteFile(fileName: String, eTag: String?, lastModified: String?): Observable<retrofit2.Response<ResponseBody>> =
        fetchFile(fileName, eTag, lastModified)

    /**
     * Each call creates a new wrapper around the same cached service.
     */
    fun getStaticFiles(): StaticFiles = StaticFiles(cachedApiService)

    /**
     * Downloads static files with the language, region and extra parameters of the file.
     */
    class StaticFiles internal constructor(private val api: FlapApi) {
        // A null extraParams is sent as an empty map; no schedulers are applied here.
        fun downloadStaticFile(
            filename: String,
            etag: String?,
            lastModified: String?,
            language: String?,
            region: String?,
            extraParams: Map<String, Any>?
        ): Observable<retrofit2.Response<ResponseBody>> =
            api.getStaticFileWithHeaders(filename, etag, lastModified, language, region, extraParams ?: emptyMap())
    }

    /**
     * The board with the section's board id.
     */
    fun getBoard(section: Section): Observable<BoardsResponse> =
        getApiService().getBoards(section.boardId)

    fun getBoardsForSection(section: Section): Observable<BoardsResponse> = fetchBoardsForSection(section)

    fun getAllBoards(): Observable<BoardsResponse> = fetchBoards()

    fun boards(): Observable<BoardsResponse> = fetchBoards()

    /**
     * The user's boards as table-of-contents sections.
     */
    fun loadBoards(): Observable<List<TocSection>> = fetchBoards().map { it.results }

    /**
     * Refreshes a section: a board is fetched again (its root topic is updated and saved); any
     * other section's items are fetched again.
     */
    fun fetchSection(section: Section): Observable<Any> =
        if (section.isBoard) {
            // The map widens the type to Any; the emitted value is the BoardsResponse itself.
            fetchBoardsForSection(section).map<Any> { it }
        } else {
            // fromCallable defers the refresh until subscription and runs it on the subscribing
            // thread; the section is emitted after the refresh call returns.
            Observable.fromCallable<Any> {
                SectionUpdater.refresh(listOf(section), true, false)
                section
            }
        }

    fun searchTopics(searchQuery: String, searchType: String): Observable<List<SearchResultCategory>> =
        searchSeeMore(searchQuery, searchType)

    fun searchSections(searchQuery: String, searchType: String): Observable<SectionSearchResponse> =
        searchSectionsByType(searchQuery, searchType)

    fun searchForYou(searchQuery: String, resultCount: Int): Observable<List<SearchResultCategory>> =
        searchCategoriesWithCount(searchQuery, resultCount)

    fun getForYouRecommendations(topicCount: Int, magazineCount: Int): Observable<FeedItemStream> =
        fetchForYouRecommendations(topicCount, magazineCount)

    /**
     * The invite link and e-mail subject for inviting contributors to a magazine.
     */
    fun getContributorInvite(
        activity: FlipboardActivity,
        sectionId: String,
        title: String?,
        imageUrl: String?,
        invite: Boolean,
        rootTopicId: String?
    ): Observable<kotlin.Pair<String, String>> = shortenSection2(activity, sectionId, title, imageUrl, invite, rootTopicId)

    /**
     * Joins the community with the given join target.
     */
    fun getJoinTarget(joinTarget: String?): Observable<CommunityListResult> =
        getApiService().joinCommunity(joinTarget)

    /**
     * The communities of the signed-in user (empty when signed out).
     */
    fun accountObservable(): Observable<List<Magazine>> = getUserCommunities()

    /**
     * Sets a magazine's visibility, title, description and whether contributors can invite others.
     */
    fun updateMagazine(
        magazineTarget: String,
        visibility: String,
        title: String?,
        description: String,
        contributorsCanInviteOthers: Boolean
    ): Observable<FlipboardBaseResponse> =
        getApiService().editMagazine(magazineTarget, visibility, title, description, contributorsCanInviteOthers)

    /**
     * No schedulers are applied; the caller chooses the thread.
     */
    fun uploadAvatarImage(image: RequestBody): Observable<FlapObjectResult<String>> =
        getApiService().uploadAvatar(image)

    private object ResponseBodyMapper : Function<Call<ResponseBody>, retrofit2.Response<ResponseBody>> {
        // execute blocks the thread that map runs on; an IOException becomes a stream error.
        override fun apply(call: Call<ResponseBody>): retrofit2.Response<ResponseBody> = call.execute()
    }

    private object FlipboardHeaderCheck : Consumer<retrofit2.Response<ResponseBody>> {
        override fun accept(response: retrofit2.Response<ResponseBody>) {
            // OkHttp's names() is a case-insensitive set, so either header matches in any letter
            // case.
            if (!response.headers().names().contains("X-Flipboard-Server") &&
                !response.headers().names().contains("x-amz-meta-flipboard")
            ) {
                throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
            }
        }
    }

    private object BoardSectionUpdater : Consumer<BoardsResponse> {
        override fun accept(boardInfo: BoardsResponse) {
            for (boardSection in boardInfo.results) {
                // A result with an empty remoteid, or a null or empty boardId, skips the update
                // and is logged together with its JSON.
                if (boardSection.remoteid.length != 0) {
                    val boardId: CharSequence? = boardSection.boardId
                    if (boardId != null && boardId.length != 0) {
                        val section = FlipboardManager.instance.user.getSectionById(
                            boardSection.remoteid,
                            boardSection.feedType,
                            boardSection.title,
                            boardSection.service,
                            null,
                            false
                        )
                        val meta = section.meta
                        val rootTopic = boardSection.rootTopic
                        // Boards without a root topic get the fixed marker
                        // "no_root_topic-bag_board" so that the stored meta is never left empty.
                        meta.setRootTopic(rootTopic?.remoteid ?: "no_root_topic-bag_board")
                        section.save()
                        // continue skips the crash log below, which is reached only by invalid
                        // results.
                        continue
                    }
                }
                CrashReporter.logException(
                    IllegalStateException("board remoteid or boardId should not be null or empty"),
                    Json.toJson(boardSection)
                )
            }
        }
    }

    private class BoardRootTopicUpdater(private val section: Section) : Consumer<BoardsResponse> {
        override fun accept(boardInfo: BoardsResponse) {
            val meta = section.meta
            // Only the first board is used; an empty result list makes first() throw inside
            // doOnNext, which errors the stream.
            val rootTopic = boardInfo.results.first().rootTopic
            meta.setRootTopic(rootTopic?.remoteid ?: "no_root_topic-bag_board")
            section.save()
        }
    }

    private object CommunityListMapper : Function<CommunityListResult, List<Magazine>> {
        /**
         * A null community list becomes an empty list.
         */
        override fun apply(it: CommunityListResult): List<Magazine> = it.communities ?: emptyList()
    }

    private class UserCommsItemFinder(private val userCommsId: String) : Function<UserCommsResponse, UserCommsItem> {
        /**
         * Invalid items are dropped before the id match, so an invalid item with the right id is
         * never returned.
         */
        override fun apply(response: UserCommsResponse): UserCommsItem =
            response.results.filter { it.isValid() }.first { it.id == userCommsId }
    }

    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            // doOnError only observes the error; it still reaches the subscriber.
            CrashReporter.logException(it)
        }
    }

    private object TimeoutErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // Errors other than timeouts are not logged.
            if (throwable is TimeoutException) {
                CrashReporter.logException(throwable)
            }
        }
    }

    private object SearchCategoryFilter :
        Function<SearchResultStream, List<SearchResultCategory>> {
        override fun apply(searchResultStream: SearchResultStream): List<SearchResultCategory> {
            val list: Iterable<SearchResultCategory> = searchResultStream.stream
            val filtered = ArrayList<SearchResultCategory>()
            for (element in list) {
                // Only topic and magazine categories are kept, in their original order; an empty
                // stream gives an empty list.
                when (element.category) {
                    SearchResultItem.FEED_TYPE_TOPIC, SearchResultItem.FEED_TYPE_MAGAZINE -> {
                        filtered.add(element)
                    }
                }
            }
            return filtered
        }
    }
}
