/*
 * Builds the Retrofit clients for the ad service and offers calls for section ads, ad creatives,
 * metrics and brand safety keys. fetchSectionAds and fetchFlintAd use either the default client or
 * the briefing client. Each of these is built lazily from the app's shared OkHttpClient, with
 * interceptors that add device info, user identity and request tracking, in that order.
 * fetchCreative uses a client with its own fixed base URL and no added interceptors, and
 * fetchBrandSafetyKeys uses a disk-cached client. The device-info interceptor fills in the
 * advertising id, its failure count and the limit-ad-tracking flag, which the accessors below
 * expose.
 */
package flipboard.service

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import app.math.DisplayUtils
import app.math.RxUtils
import io.reactivex.rxjava3.core.Observable
import android.os.Build
import android.util.Log
import app.selmemex.SelmeMexHelper
import app.ads2.AdTrackingConsent
import app.ads2.LocationHelper
import app.ads2.UiHelper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.abtest.ExperimentManager
import flipboard.json.Json
import flipboard.json.toJson
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import flipboard.util.FlipLog
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import lb.AdTargetingParams
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import ads.reporting.AdHelper

object AdNetworkClient {
    /**
     * Null until the device-info interceptor reads the id from Play Services. Once set, no later
     * request looks it up again.
     */
    private var advertisingId: String? = null
    /**
     * Counts failed advertising id lookups. After the third failure the interceptor stops trying.
     */
    private var advertisingIdFailures = 0
    /**
     * Meaningful only once advertisingId is set. When true, requests carry a zero UUID instead of
     * the real id.
     */
    private var limitAdTracking = false
    /**
     * The creative client is created on the first fetchCreative call, not when the object loads.
     */
    private val adApi = lazy { createAdApi() }
    private val briefingApiLazy = lazy { createBriefingApi() }
    /**
     * If this supplier is set and returns an Observable, fetchSectionAds returns that Observable
     * and sends no network request.
     */
    private var flintAdSupplier: (() -> Observable<FlintObject>?)? = null
    /**
     * fetchSectionAds calls this with the display context and supported ad types before it builds
     * its request. Its result is discarded.
     */
    private var flintRequestHook: ((String, String) -> Observable<FlintObject>)? = null
    /**
     * The briefing interceptor reads these providers on each request. A null provider, or a null
     * value from one, leaves that query parameter out.
     */
    var userIdProvider: (() -> String?)? = null
        private set
    var appVersionProvider: (() -> String?)? = null
        private set

    private val cacheClientLazy = lazy { createCacheClient() }
    /**
     * Copies the shared client's settings and adds a 10 * 1024 * 1024 = 10,485,760 byte disk cache
     * in the app's private "brand-safety-cache" directory.
     */
    private fun createCacheClient(): OkHttpClient {
        val b = FlipboardManager.instance.getApiClient().getHttpClient().newBuilder()
        val dir = FlipboardManager.instance.getAppContext().getDir("brand-safety-cache", 0)
        b.cache(Cache(dir, (10 * 1024 * 1024).toLong()))
        return b.build()
    }

    /**
     * Runs on the thread that executes the call. It appends locale, device, model, udid and
     * "release/sdk" OS version (for example "14/34") to every default and briefing request.
     */
    private val deviceInfoInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val urlBuilder = chain.request().url.newBuilder()
            urlBuilder.addQueryParameter("locale", Locale.getDefault().toString())
            val fm = FlipboardManager.instance
            urlBuilder.addQueryParameter("device", fm.getSystemInfo().getDevice())
            urlBuilder.addQueryParameter("model", fm.getSystemInfo().getModel())
            urlBuilder.addQueryParameter("udid", fm.getUdid())
            urlBuilder.addQueryParameter("os_version", Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT)
            // The lookup runs only while no id is known and fewer than three attempts have failed.
            // With failures at 0, 1 or 2 the interceptor tries again; at 3 it skips the lookup for
            // the rest of the process.
            if (getAdvertisingId() == null && getAdvertisingIdFailures() < 3) {
                try {
                    // getAdvertisingIdInfo blocks while it reaches Play Services, so it cannot run
                    // on the main thread. Here it runs inside the network call.
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.getApplication())
                    if (adInfo != null) {
                        setAdvertisingId(adInfo.id)
                        setLimitAdTracking(adInfo.isLimitAdTrackingEnabled)
                    }
                } catch (e: Exception) {
                    if (FlipLog.mainLog.isEnabled()) {
                        Log.w(FlipLog.getLogTag(), "Play Services not available", e)
                    }
                    // Only exceptions raise the count. A null adInfo leaves both the id and the
                    // count unchanged, so the next request retries.
                    setAdvertisingIdFailures(getAdvertisingIdFailures() + 1)
                }
            }
            // Both advertising parameters are added only once an id is known. Before the first
            // successful lookup, neither is sent.
            if (getAdvertisingId() != null) {
                if (!isLimitAdTracking()) {
                    urlBuilder.addQueryParameter("advertising_id", getAdvertisingId())
                } else {
                    // With limit ad tracking on, a fixed all-zero UUID goes in place of the
                    // device's id. limit_ad_tracking=true still tells the server why.
                    urlBuilder.addQueryParameter("advertising_id", UUID(0L, 0L).toString())
                }
                urlBuilder.addQueryParameter("limit_ad_tracking", isLimitAdTracking().toString())
            }

            val modifiedUrl = urlBuilder.build()
            val builder = chain.request().newBuilder().url(modifiedUrl)
            // The User-Agent header is replaced only when a user agent string is available.
            // Otherwise the request keeps the header it already had.
            val uaFirst = DisplayUtils.getUserAgent(FlipboardManager.instance.getAppContext()).first
            if (uaFirst != null) {
                val ua = UiHelper.formatFlipboardAndroidUserAgent(uaFirst)
                builder.header("User-Agent", ua)
            }
            return chain.proceed(builder.build())
        }
    }

    private val userIdInterceptor = lazy { UserIdInterceptor() }
    private val briefingInterceptor = lazy { BriefingTokenInterceptor() }
    /**
     * Added last in both client chains, so the URL it records already carries every query
     * parameter the earlier interceptors added.
     */
    private val networkTrackingInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val fm = FlipboardManager.instance
            fm.getRequestTracker().trackNetworkUrl(request.url.toString())
            return chain.proceed(request)
        }
    }
    private val defaultApiLazy = lazy { createDefaultApi() }

    /**
     * These accessors read and write the object-wide fields that the device-info interceptor also
     * uses. A value set here applies to every later request from the default and briefing clients.
     */
    @JvmStatic
    fun getAdvertisingId(): String? = this.advertisingId

    @JvmStatic
    fun getAdvertisingIdFailures(): Int = this.advertisingIdFailures

    @JvmStatic
    fun isLimitAdTracking(): Boolean = this.limitAdTracking

    @JvmStatic
    fun setAdvertisingId(value: String?) { this.advertisingId = value }

    @JvmStatic
    fun setAdvertisingIdFailures(value: Int) { this.advertisingIdFailures = value }

    @JvmStatic
    fun setLimitAdTracking(value: Boolean) { this.limitAdTracking = value }

    private fun getBriefingApi(): FlintApi = briefingApiLazy.value

    private fun getDefaultApi(): FlintApi = defaultApiLazy.value

    private fun getAdApi(): FlintApi = adApi.value

    private fun getCacheClient(): OkHttpClient = cacheClientLazy.value

    /**
     * Adds the briefing user id, the app version and the user id type as query parameters.
     */
    class BriefingTokenInterceptor : Interceptor {
        /**
         * Differs from UserIdInterceptor: the user id and app version come from the optional
         * providers, and user_id_type is always added.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val url = chain.request().url.newBuilder()
            val token = AdNetworkClient.userIdProvider?.invoke()
            token?.let { url.addQueryParameter("user_id", it) }
            val app_version = AdNetworkClient.appVersionProvider?.invoke()
            // The same version string is sent twice, as app_version and as ver.
            app_version?.let {
                url.addQueryParameter("app_version", it)
                url.addQueryParameter("ver", it)
            }
            url.addQueryParameter("user_id_type", "flipboard_briefing_access_token")
            return chain.proceed(chain.request().newBuilder().url(url.build()).build())
        }
    }

    /**
     * Returns the shared BriefingTokenInterceptor which adds the Briefing-specific query parameters.
     */
    private fun getBriefingInterceptor(): BriefingTokenInterceptor {
        // The lazy holds one instance, so the briefing client reuses this interceptor on every
        // request.
        return briefingInterceptor.value
    }

    /**
     * Fetches the ad creative stream for the given ids.
     */
    @JvmStatic
    fun fetchCreative(id: CharSequence, lineItemId: CharSequence?, creativeId: CharSequence?, filter: CharSequence?, lang: CharSequence?, index: String? = null, gateway: Int = 0): Observable<FeedItemStream> {
        // Goes through the creative client, which adds no device, user or tracking parameters.
        // index defaults to null and gateway to 0.
        return getAdApi().getAdContentUrl(id, lineItemId, creativeId, filter, lang, index, gateway)
    }

    @JvmStatic
    @JvmOverloads
    fun fetchSectionAds(
        sectionId: String,
        numberOfAds: Int,
        displayContext: String?,
        supportedAdTypes: String?,
        timingData: Long?,
        priorGroupImpressions: Int?,
        targetDate: String?,
        includeNativeVideo: Boolean?,
        isBriefingRequest: Boolean,
        expandMode: Boolean,
        extra: Map<String, Any?>?,
        isOnboarding: Boolean = true,
        sections: String? = null,
        adRequestTrigger: String? = null,
    ): Observable<FlintObject> {
        // What asked for the ads (a video preroll, say) travels with the other extra parameters.
        val extraParams = if (adRequestTrigger != null) extra.orEmpty() + ("ad_request_trigger" to adRequestTrigger) else extra
        // The hook runs only when displayContext, supportedAdTypes and timingData are all
        // non-null. If any one is missing, it is skipped.
        flintRequestHook?.let { hook ->
            if (displayContext != null && supportedAdTypes != null && timingData != null) {
                hook(displayContext, supportedAdTypes)
            }
        }

        // A null from the supplier falls through to the real network request below.
        flintAdSupplier?.let { supplier ->
            supplier()?.let { return it }
        }

        // The request waits for the envelope id; a blank id sends null, otherwise the value is
        // prefixed with "selmemex.com,".
        return SelmeMexHelper.getEnvelopeIdRx().flatMap { envelopeId ->
            val api: FlintApi = selectApi(isBriefingRequest)
            // The client is chosen inside flatMap, so each envelope id the helper emits leads to
            // one query. Ads are requested with a null value unless tracking consent is allowed
            // and isOnboarding is true; otherwise with the string "never". Latitude and longitude
            // are null when no last location is known.
            api.queryFeed(
                sectionId,
                numberOfAds,
                FlintUrlOverrides.adOverride,
                FlintUrlOverrides.orderOverride,
                displayContext,
                supportedAdTypes,
                timingData,
                priorGroupImpressions,
                FlipboardManager.instance.getApiClient().getQueryToken(),
                targetDate,
                includeNativeVideo,
                if (AdTrackingConsent.isAllowed() && isOnboarding) null else "never",
                ExperimentManager.getExperimentList(),
                expandMode,
                AdTargetingParams.getSegment(),
                AdTargetingParams.getCohort(),
                sections,
                AdTargetingParams.getCategory(),
                extraParams?.let { AdHelper.serializeMap(it) },
                LocationHelper.getLastLocation()?.latitude,
                LocationHelper.getLastLocation()?.longitude,
                RxUtils.nullIfBlank(envelopeId)?.let { "selmemex.com,$it" }
            )
        }.doOnNext { flintObject ->
            if (ConfigHolder.getConfigSetting().debugUsers.contains(FlipboardManager.instance.getUser().uid)) {
                // Only users listed in the config's debugUsers get each received ad object logged
                // as JSON to the crash reporter. Other users get no logging.
                flintObject.toJson().let {
                    app.ads2.CrashReporter.log("Flint Ad Received - $it")
                }
            }
        }
    }

    /** Post a metric to the ad network for a time period */
    @JvmStatic
    fun fetchFlintAd(metric: String, duration: Long, timestamp: Long, uniquesDisplayedCount: Int?, engagementCount: Int?, expandMode: Int?, fromBriefing: Boolean): Observable<FlintObject> {
        // A metric from a briefing context goes through the briefing client, so it carries the
        // briefing user parameters instead of the account uid.
        val api = selectApi(fromBriefing)
        return api.postMetric(metric, duration, timestamp, uniquesDisplayedCount, engagementCount, expandMode, ExperimentManager.getExperimentList())
    }

    /**
     * This choice decides which user interceptor the request gets: BriefingTokenInterceptor when
     * true, UserIdInterceptor when false.
     */
    private fun selectApi(useBriefingToken: Boolean): FlintApi {
        return if (useBriefingToken) getBriefingApi() else getDefaultApi()
    }

    /**
     * Return a Retrofit base.
     */
    private fun createRetrofit(httpClient: OkHttpClient, serverBaseUrl: String? = null): Retrofit.Builder {
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        retrofitBuilder.client(httpClient)
        // With no explicit URL, the base comes from FlintUrlOverrides, so a changed override takes
        // effect only for clients created afterwards.
        val baseUrl = if (serverBaseUrl != null) serverBaseUrl else FlintUrlOverrides.baseUrl
        // Ensure the base URL ends with a slash
        val normalizedBase = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        retrofitBuilder.baseUrl(normalizedBase)
        // Responses are parsed with the app's shared Gson instance, so the model classes are read
        // with the app's own JSON settings.
        retrofitBuilder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(Json.gsonInstance()))
        return retrofitBuilder
    }

    private fun createDefaultApi(): FlintApi {
        val flipboardManager = FlipboardManager.instance
        val httpClientBuilder = flipboardManager.getApiClient().getHttpClient().newBuilder()

        // These interceptors are added to the copied builder's list, so the shared client is left
        // unchanged. Application interceptors run in the order they are added.
        val list = httpClientBuilder.interceptors()
        list.add(this.deviceInfoInterceptor)
        list.add(this.getUserIdInterceptor())
        list.add(this.networkTrackingInterceptor)

        val httpClient = httpClientBuilder.build()
        return createRetrofit(httpClient).build().create(FlintApi::class.java)
    }

    private fun createBriefingApi(): FlintApi {
        val flipboardManager = FlipboardManager.instance
        val httpClientBuilder = flipboardManager.getApiClient().getHttpClient().newBuilder()

        val list = httpClientBuilder.interceptors()
        list.add(this.deviceInfoInterceptor)
        // Identical to the default chain except for this step, which swaps the account uid for the
        // briefing user id and user_id_type.
        list.add(this.getBriefingInterceptor())
        list.add(this.networkTrackingInterceptor)

        val httpClient = httpClientBuilder.build()
        return createRetrofit(httpClient).build().create(FlintApi::class.java)
    }

    private fun createAdApi(): FlintApi {
        val flipboardManager = FlipboardManager.instance
        val httpClientBuilder = flipboardManager.getApiClient().getHttpClient().newBuilder()

        val httpClient = httpClientBuilder.build()
        // No interceptors are added: creative requests carry only what the shared client already
        // adds.
        return createRetrofit(httpClient, "https://adapi.example/").build().create(FlintApi::class.java)
    }

    /** Retrieves the brand safety keys, caching the response for up to 30 days */
    fun fetchBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> {
        // max-stale lets the cache serve a stored response up to 30 days after it has expired,
        // instead of going to the network.
        val cacheControl = CacheControl.Builder().maxStale(30, TimeUnit.DAYS).build()
        val request = Request.Builder().cacheControl(cacheControl).url(url).build()
        // The OkHttp Call is created when this method is called. The blocking execute only happens
        // inside map, once the Observable is subscribed.
        val call = Observable.just(getCacheClient().newCall(request))
        return RxUtils.withSchedulers(call).map { call ->
            call.execute().use { response ->
                val body = response.body
                // The response is closed by use after parsing. A missing body or an unparseable
                // payload yields an empty BrandSafetyKeys rather than an error.
                val `is` = body?.byteStream()
                val tempData: BrandSafetyKeys? = Json.readStreamAs(`is`, BrandSafetyKeys::class.java)
                tempData ?: BrandSafetyKeys()
            }
        }
    }

    /**
     * Get the interceptor that appends the user id and the app version.
     */
    private fun getUserIdInterceptor(): UserIdInterceptor {
        return userIdInterceptor.value
    }

    class UserIdInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val url = chain.request().url.newBuilder()
            // Reads the signed-in user's uid and the app version fresh on each request, so a
            // change of user shows up on the next call.
            url.addQueryParameter("user_id", FlipboardManager.instance.getUser().uid)
            url.addQueryParameter("ver", FlipboardManager.instance.getSystemInfo().getAppVersion())
            return chain.proceed(chain.request().newBuilder().url(url.build()).build())
        }
    }
}
