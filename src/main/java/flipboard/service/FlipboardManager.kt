/*
 * Holds the process-wide state and services: the application context and its preferences, device
 * and build facts, the signed-in user, the users database, remote file caches, backend clients,
 * and the main-thread handler, background pool and timer. Kotlin runs property initializers and
 * init blocks top to bottom. So current is set first, the preferences exist before the launch
 * count, device ids and user are read, and usageTracker forces the lazy networkManager during
 * construction. Lifecycle callbacks registered at the end count started activities to drive
 * onForeground and network pausing. The many aliases all return the same object or value.
 */
package flipboard.service

import android.app.Activity
import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import app.ads2.SwipeGestureTracker
import com.flipboard.branch.BranchProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.reflect.TypeToken
import app.rx.EventSubject
import flipboard.activities.FirstLaunchCategoryPickerActivity
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.TopicPickerActivity
import flipboard.io.NetworkMonitor
import flipboard.io.RequestLogStore
import flipboard.jira.BugbotApiHolder
import flipboard.json.Json
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.ConfigSetting
import flipboard.model.CrashInfo
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.TocSection
import flipboard.model.UserInfo
import flipboard.model.UserState
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Interceptor
import user.UserRepository
import java.io.File
import java.util.Locale
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt
import app.usage.UsageTracker
import flipboard.toolbox.usage.UsageEvent

/**
 * The app's state holder: the application context and its preferences, the signed-in user, the
 * device form (phone, tablet, TV), the clients that talk to the backend, and the main-thread and
 * background executors. One instance exists per process; the dependency graph builds it (binding
 * id 0, through AppModule.provideServiceManager) when the application is injected, and from then
 * on [instance] returns it.
 */
open class FlipboardManager(
    context: Context,
    private val requestLogStore: RequestLogStore,
    private val networkInterceptors: List<Interceptor>,
    private val branchProvider: BranchProvider,
    // The account store of the newer screens; the manager keeps its own user session (see user).
    @Suppress("UNUSED_PARAMETER") accountRepository: UserRepository
) {
    /**
     * From here on instance returns this object, though properties declared further down stay
     * unset until their initializers run.
     */
    init {
        // Set first: the objects created below (the user session, remote file caches, the API
        // client) read FlipboardManager.instance while they are being built.
        current = this
        // Json reads and writes nothing until its Gson is made; the models that keep the fields
        // they don't declare are registered with it.
        Json.registerTypes(TocSection::class.java, UserState.Data::class.java, UserState.MutedAuthor::class.java)
    }

    /** How the home screen is laid out: the phone carousel or the tablet table of contents. */
    enum class NavigationMode {
        HOME_CAROUSEL,
        TABLET_TOC
    }

    /**
     * Falls back to the given context when it has no application context; every member below uses
     * this one.
     */
    val context: Context = context.applicationContext ?: context

    /**
     * The same object as context, exposed as a field for Java callers.
     */
    @JvmField
    val appContext: Context = this.context

    fun getAppContext(): Context = appContext

    val applicationContext: Context
        get() = context

    val resources: Resources
        get() = context.resources

    /** The app's default preferences file, the one the settings screens write. */
    val sharedPreferences: SharedPreferences =
        this.context.getSharedPreferences(this.context.packageName + "_preferences", Context.MODE_PRIVATE)

    @JvmField
    val log: FlipLog = FlipLog.main

    init {
        // Gives the logging setup the application context during construction.
        FlipLog.init(this.context)
    }

    /**
     * Bound to the main looper, whatever thread builds the manager.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Unbounded: a task starts a new thread when no idle one is free, and idle threads are reused.
     */
    private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * A daemon timer, so it does not keep the process alive; its tasks run one at a time on its
     * single thread.
     */
    private val timer = Timer("flipboard-timer", true)

    /** Number of process starts, counted in the preferences. */
    val launchCount: Int = sharedPreferences.getInt(KEY_LAUNCH_COUNT, 0) + 1

    init {
        // Stores the count just made: a stored 4 gives launchCount 5 and stores 5. apply writes in
        // the background.
        sharedPreferences.edit().putInt(KEY_LAUNCH_COUNT, launchCount).apply()
    }

    // ---- Device and build ----

    private val packageInfo = try {
        // The app's own package; the catch leaves packageInfo null, so versionName becomes "0" and
        // buildNumber "0".
        this.context.packageManager.getPackageInfo(this.context.packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /** The app's version name from the package, for example "4.3.37". */
    val versionName: String = packageInfo?.versionName ?: "0"

    val version: String
        get() = versionName

    /** The package's version code, as text. */
    @Suppress("DEPRECATION")
    val buildNumber: String = (packageInfo?.versionCode ?: 0).toString()

    val appBuild: String
        get() = buildNumber

    /** True for a debuggable (internal) build. */
    @get:JvmName("internalBuild")
    val isInternalBuild: Boolean =
        (this.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    fun isInternalBuild(): Boolean = isInternalBuild

    @get:JvmName("internalBuildFlag")
    val isInternalBuildFlag: Boolean
        get() = isInternalBuild

    fun isInternalBuildFlag(): Boolean = isInternalBuild

    /**
     * Debug features follow the debuggable flag of the build.
     */
    fun debugEnabled(): Boolean = isInternalBuild

    val isTvDevice: Boolean = run {
        // A TV is detected by its UI mode or by the leanback feature; either one is enough.
        val uiModeManager = this.context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                this.context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /** The TV build of the app, which the backend calls "briefingplus". */
    val isBriefingPlus: Boolean
        get() = isTvDevice

    fun isBriefingPlusMode(): Boolean = isBriefingPlus

    /** A large screen: the smallest width is at least 600dp. */
    val isTablet: Boolean = resources.configuration.smallestScreenWidthDp >= 600

    /** The tablet layout is used on large screens, except on TVs, which use their own screens. */
    @get:JvmName("tabletMode")
    val isTabletMode: Boolean = isTablet && !isTvDevice

    fun isTabletMode(): Boolean = isTabletMode

    fun isTabletLayout(): Boolean = isTabletMode

    fun isLargeScreen(): Boolean = isTablet

    /**
     * Only the tablet layout counts, so a TV, even one with a large screen, counts as a phone
     * here.
     */
    val isPhone: Boolean
        get() = !isTabletMode

    fun getIsPhone(): Boolean = isPhone

    /**
     * Decided by the tablet layout alone: TVs and phones get the carousel.
     */
    val navigationMode: NavigationMode
        get() = if (isTabletMode) NavigationMode.TABLET_TOC else NavigationMode.HOME_CAROUSEL

    fun useHomeCarousel(): Boolean = navigationMode == NavigationMode.HOME_CAROUSEL

    fun isHomeCarouselEnabled(): Boolean = useHomeCarousel()

    /** The section view shows its page scrubber in the tablet layout. */
    fun isScrubberEnabled(): Boolean = isTabletMode

    /** Article screens center the like, comment, flip and share actions in the tablet layout. */
    fun shouldCenterCoreActions(): Boolean = isTabletMode

    val screenWidth: Int
        get() = resources.displayMetrics.widthPixels

    val screenHeight: Int
        get() = resources.displayMetrics.heightPixels

    /** The screen's diagonal in inches. */
    val screenDiagonal: Float
        get() {
            // Pixels over dpi per axis, then the hypotenuse: 1080 x 1920 at 420 dpi on both axes
            // is 2.57 by 4.57 inches, about 5.24 inches across.
            val metrics = resources.displayMetrics
            val widthInches = metrics.widthPixels / metrics.xdpi
            val heightInches = metrics.heightPixels / metrics.ydpi
            return sqrt(widthInches * widthInches + heightInches * heightInches)
        }

    /** The layouts need a smallest width of at least 320dp; smaller screens get a warning. */
    val isScreenSizeOk: Boolean
        get() = resources.configuration.smallestScreenWidthDp >= 320

    /** "tablet", "tv" or "phone"; names the config idiom and the device in API requests. */
    val deviceType: String
        get() = when {
            // TV is checked first, so a large-screen TV reports "tv", not "tablet".
            isTvDevice -> "tv"
            isTablet -> "tablet"
            else -> "phone"
        }

    /** The app id sent to the backend and in the user agent: version name and build number. */
    fun getDeviceKey(): String = "${versionName.substringBefore(' ')}.$buildNumber"

    /** A random id made on first start and kept in the preferences. */
    @JvmField
    val udid: String = sharedPreferences.getString(KEY_UDID, null)
        ?: UUID.randomUUID().toString().also { sharedPreferences.edit().putString(KEY_UDID, it).apply() }

    fun getUdid(): String = udid

    /** The tracking id: stable per install, derived from the Android id when there is one. */
    val tuuid: String = sharedPreferences.getString(KEY_TUUID, null) ?: run {
        // Runs only when no tuuid is stored yet; resetSettings keeps the stored one.
        @Suppress("HardwareIds")
        val androidId = Settings.Secure.getString(this.context.contentResolver, Settings.Secure.ANDROID_ID)
        // nameUUIDFromBytes gives a name-based UUID, the same for the same Android id, so a lost
        // tuuid is made again unchanged; without an Android id a random one is made.
        val id = if (androidId != null) UUID.nameUUIDFromBytes(androidId.toByteArray()).toString() else UUID.randomUUID().toString()
        sharedPreferences.edit().putString(KEY_TUUID, id).apply()
        id
    }

    /** Domestic means a US locale; the topic picker uses other titles elsewhere. */
    val isDomestic: Boolean
        get() = Locale.getDefault().country == Locale.US.country

    /** Topics are offered only for the locales, countries or languages that config.json lists. */
    @get:JvmName("topicLocaleAllowed")
    val isTopicLocaleAllowed: Boolean
        get() {
            // Any one list matching allows topics, and a missing list counts as no match. For the
            // locale en_GB the three checks are "en_GB", "GB" and "en".
            val config = fetchConfig()
            val locale = Locale.getDefault()
            return config.topicLocales?.contains(locale.toString()) == true ||
                    config.topicCountryCodes?.contains(locale.country) == true ||
                    config.topicLanguageCodes?.contains(locale.language) == true
        }

    fun isTopicLocaleAllowed(): Boolean = isTopicLocaleAllowed

    /** True when this start came from a Branch link, so first launch is counted as a Branch one. */
    val isBranchEnabled: Boolean
        get() = branchProvider.wasOpenedViaBranch()

    /** Direct ad requests to Google Ad Manager, switchable in the ad settings. */
    fun isDfpRequestAllowed(): Boolean = SettingsPreferences.settingsPreferences.getBoolean("pref_key_enable_dfp_direct_request", true)

    /** Custom feed tuning (exclusions and customized feeds), switchable in the settings. */
    val isMaestraEnabled: Boolean
        get() = sharedPreferences.getBoolean("pref_key_enable_custom_feeds_features", false)

    val isCustomizationEnabled: Boolean
        get() = isMaestraEnabled

    /** Boards (and muting with them) need an account. */
    val isBoardsEnabled: Boolean
        get() = user.hasUid()

    /**
     * Muting needs an account, the same test as boards.
     */
    fun canMuteSectionItems(): Boolean = user.hasUid()

    /**
     * Turns a version name like "4.3.37" into a number that orders like the version:
     * 4 * 1,000,000 + 3 * 1,000 + 37. Parts that are not numbers count as 0.
     */
    fun parseVersionCode(version: String): Int {
        // Text after the first space is dropped, and only the first three dot parts count.
        val parts = version.substringBefore(' ').split('.')
        var code = 0
        for (i in 0 until 3) {
            // Each part shifts the code by 1000: "4.3.37 beta" gives 4003037, "4.3" gives 4003000
            // and "4.x.1" gives 4000001. A part of 1000 or more runs into the part before it, so
            // the order holds only for parts under 1000.
            code = code * 1000 + (parts.getOrNull(i)?.toIntOrNull() ?: 0)
        }
        return code
    }

    // ---- Fonts ----

    val fontNormal: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    val fontNormalBold: Typeface = Typeface.create("sans-serif", Typeface.BOLD)
    val fontMedium: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val fontBoldDefault: Typeface = Typeface.DEFAULT_BOLD
    val fontBoldSerif: Typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    val fontBlack: Typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    val fontLight: Typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)

    /** The body text face. */
    val typeface: Typeface
        get() = fontNormal

    val topicHeaderTypeface: Typeface
        get() = fontBlack

    val hashtagTypeface: Typeface
        get() = fontMedium

    /** The face for a "fontweight" attribute value: normal, bold, medium, light, black or serif. */
    fun getFont(fontWeight: String?): Typeface = when (fontWeight) {
        "bold" -> fontNormalBold
        "medium" -> fontMedium
        "light" -> fontLight
        "black", "heavy" -> fontBlack
        "serif", "boldserif" -> fontBoldSerif
        else -> fontNormal
    }

    fun getTypeface(fontWeight: String?): Typeface = getFont(fontWeight)

    /** Author links in attributions are drawn in the medium face. */
    fun getSectionLinkConfig(): Typeface = fontMedium

    // ---- Threads ----

    private fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

    /** Runs now when called on the main thread, otherwise posts to it. */
    fun runOnMain(runnable: Runnable) {
        // On the main thread it runs before this call returns; from any other thread it is queued
        // and runs later.
        if (isMainThread()) runnable.run() else mainHandler.post(runnable)
    }

    fun runOnMainThread(block: () -> Unit) = runOnMain(Runnable(block))

    /** Always posts, so the code runs after the current main-thread work. */
    fun postToMainThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    fun postOnMainThread(block: () -> Unit) = postToMainThread(Runnable(block))

    fun postToMain(block: () -> Unit) = postToMainThread(Runnable(block))

    fun postDelayedAction(delayMillis: Long, block: () -> Unit) {
        // A delay of 0 still posts, so the block never runs before this call returns.
        mainHandler.postDelayed(Runnable(block), delayMillis)
    }

    fun postDelayed(delayMillis: Long, block: () -> Unit) = postDelayedAction(delayMillis, block)

    fun scheduleDelayed(delayMillis: Long, block: () -> Unit) = postDelayedAction(delayMillis, block)

    /** Posts [runnable] to the main thread, to run after [delayMillis]. */
    fun postDelayedRunnable(delayMillis: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    /** Brings [user]'s state up to date with the server (a down sync). */
    fun syncUser(user: UserSession) {
        user.syncNow()
    }

    fun postAsync(runnable: Runnable) {
        // Runs on a thread of the cached pool, not on the caller's thread.
        backgroundExecutor.execute(runnable)
    }

    fun postOnBackground(block: () -> Unit) = postAsync(Runnable(block))

    /** Shared timer for retries and sync tasks. */
    fun getTimer(): Timer = timer

    // ---- Files and storage ----

    fun getAssets(): AssetManager = context.assets

    /**
     * The cast throws ClassCastException when context is not the Application.
     */
    fun getApplication(): Application = context as Application

    /** The directory for downloaded shared files such as config.json. */
    fun getSharedDir(): File = File(context.filesDir, "shared").apply { mkdirs() }

    /**
     * Opened on first use, under lazy's lock, through the helper with version 10 and the magazines
     * table definition.
     */
    private val usersDatabase: SQLiteDatabase by lazy {
        UsersDatabaseHelper(
            USERS_DATABASE_VERSION,
            "magazines(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER DEFAULT 0, descriptor BLOB)",
            context
        ).writableDatabase
    }

    /**
     * Runs [handler] against [table] of the users database: the handler's loadRow does the
     * reading and writing, and its cursor is closed afterwards.
     */
    fun queryTable(table: String, handler: DatabaseHandler) {
        // Locking on the database object lets only one handler work at a time; the handler is
        // given the database and table, then loadRow runs, and the finally closes its cursor even
        // when loadRow throws.
        synchronized(usersDatabase) {
            handler.database = usersDatabase
            handler.tableName = table
            try {
                handler.loadRow()
            } finally {
                handler.closeCursor()
            }
        }
    }

    /** Like [queryTable], inside one transaction when [write] is set. */
    fun runInTransaction(table: String, write: Boolean, handler: DatabaseHandler) {
        // The lock is reentrant, so the queryTable call inside takes it again without blocking.
        synchronized(usersDatabase) {
            if (!write) {
                queryTable(table, handler)
                return
            }
            // setTransactionSuccessful is reached only when queryTable returns normally;
            // endTransaction then commits, and after an exception it rolls the changes back.
            usersDatabase.beginTransaction()
            try {
                queryTable(table, handler)
                usersDatabase.setTransactionSuccessful()
            } finally {
                usersDatabase.endTransaction()
            }
        }
    }

    private val remoteFiles = ConcurrentHashMap<String, RemoteFileCache>()

    /** One cache per remote file name, such as "config.json" or "services.json". */
    fun getOrCreateFetcher(name: String): RemoteFileCache =
        remoteFiles[name] ?: synchronized(remoteFiles) {
            // A hit skips the lock; a miss takes it, and getOrPut checks again, so two threads
            // asking for a new name still share one cache.
            remoteFiles.getOrPut(name) { RemoteFileCache(name) }
        }

    /** Registers [listener] on the file and checks the server for a newer copy. */
    fun fetchRemote(name: String, listener: RemoteFileCache.Listener): RemoteFileCache {
        // The listener is added before the update check starts.
        val cache = getOrCreateFetcher(name)
        cache.addListener(listener)
        cache.checkForUpdate()
        return cache
    }

    /** How long a downloaded shared file stays fresh before it is fetched again. */
    fun getRefetchDuration(): Long = TimeUnit.HOURS.toMillis(1)

    /**
     * Always ConfigManager.config as it is now; nothing is cached here.
     */
    fun fetchConfig(): ConfigSetting = ConfigManager.config

    /** A text preference, read each time its value is asked for. */
    class StringSetting internal constructor(
        private val prefs: SharedPreferences,
        private val key: String,
        private val defaultValue: String
    ) {
        /**
         * Falls back to the default also when the stored value is null.
         */
        fun getValue(): String = prefs.getString(key, defaultValue) ?: defaultValue
    }

    /**
     * The mobile data setting ("enabled", "ondemand", "disabled", ...): with mobile data
     * "disabled", sections load more items only when the user flips past the last page.
     */
    fun getFlipToLoadMoreSetting(): StringSetting = StringSetting(sharedPreferences, "mobile_data", "enabled")

    /** Strings from dynamicStrings.json, keyed by name, each a map from language to text. */
    fun getDynamicString(key: String?): String? {
        if (key == null) return null
        // Reads only the copy already on the device; nothing is fetched here, and without a local
        // copy the result is null.
        val bytes = getOrCreateFetcher("dynamicStrings.json").readLocalBytes() ?: return null
        val strings: Map<String, Any>? = Json.fromBytes(bytes, object : TypeToken<Map<String, Any>>() {})
        // A plain string is used as it is; a map is looked up by full locale, then language, then
        // "en": for fr_CA it tries "fr_CA", "fr", then "en". Any other value gives null.
        return when (val value = strings?.get(key)) {
            is String -> value
            is Map<*, *> -> {
                val locale = Locale.getDefault()
                (value[locale.toString()] ?: value[locale.language] ?: value["en"]) as? String
            }
            else -> null
        }
    }

    /** Page layouts for the flipping section view, from the bundled templates.json. */
    val pageTemplates: List<SectionPageTemplate> by lazy {
        try {
            // Read once from the bundled asset; a JSON null gives an empty list.
            context.assets.open("templates.json").use { input ->
                Json.fromBytes(input.readBytes(), object : TypeToken<List<SectionPageTemplate>>() {})
            } ?: emptyList()
        } catch (e: java.io.IOException) {
            // After a read failure the empty list stays cached for the rest of the process, since
            // lazy keeps it.
            log.error("Unable to read the page templates: %s", e)
            emptyList()
        }
    }

    fun findPageTemplate(name: String?): SectionPageTemplate? = pageTemplates.firstOrNull { it.name == name }

    // ---- Services in services.json ----

    /**
     * The service's entry of services.json. A service the file does not list (or none) gets a
     * bare entry that only has the id, so callers can always read a name and icons from it.
     */
    fun getConfigService(serviceId: String?): ConfigService =
        serviceId?.let { ServiceConfigRegistry.servicesByIdMap[it] }
            ?: synchronized(unlistedServices) { unlistedServices.getOrPut(serviceId.orEmpty()) { ConfigService().apply { id = serviceId } } }

    /**
     * Only services.json entries count; the bare entries getConfigService makes do not.
     */
    fun hasConfigService(serviceId: String?): Boolean = serviceId?.let { ServiceConfigRegistry.servicesByIdMap[it] } != null

    fun getConfigServiceByName(serviceName: String?): ConfigService? = getConfigService(serviceName)

    fun getConfigServiceForServiceName(serviceName: String?): ConfigService? = getConfigService(serviceName)

    fun getConfigServiceFromDomain(domain: String?): ConfigService? =
        domain?.let { ServiceConfigRegistry.servicesByContentDomainMap[it.removePrefix("www.")] ?: ServiceConfigRegistry.servicesByContentDomainMap[it] }

    /**
     * The badge icon of a service; for federated services ("activity") the service of the
     * content domain is used when services.json knows it.
     */
    fun getServiceIcon(service: String?, domain: String?): String? {
        // The content domain's entry wins over the service's entry.
        val configService = getConfigServiceFromDomain(domain) ?: getConfigService(service) ?: return null
        return configService.icon32URL ?: configService.getIcon()
    }

    fun getServiceIconUrl(service: String?, host: String?): String? = getServiceIcon(service, host)

    fun serviceIconUrl(service: String?, host: String?): String? = getServiceIcon(service, host)

    /**
     * Same lookup order as getServiceIcon, returning the gray attribution icon.
     */
    fun getGrayIconForServiceName(service: String?, domain: String?): String? =
        (getConfigServiceFromDomain(domain) ?: getConfigService(service))?.iconAttributionGrayURL

    // ---- Network and backend ----

    /** Network state and the shared HTTP client. */
    @get:JvmName("networkMonitor")
    val networkManager: NetworkMonitor by lazy {
        // Built on first access, which happens during construction because usageTracker reads its
        // client; it gets the request log interceptor, the extra network interceptors and
        // PING_INTERVAL_SECONDS.
        NetworkMonitor(
            sharedPreferences,
            { message -> log.info("%s", message) },
            listOf(requestLogStore.interceptor),
            networkInterceptors,
            context,
            PING_INTERVAL_SECONDS
        )
    }

    /**
     * getNetworkManager(), networkManager() and network() all return the same lazily built
     * monitor.
     */
    fun getNetworkManager(): NetworkMonitor = networkManager

    fun networkManager(): NetworkMonitor = networkManager

    fun network(): NetworkMonitor = networkManager

    /** The client of the app's backend (flap). */
    @get:JvmName("flapApiClient")
    val contentService: FlipboardApiClient by lazy { FlipboardApiClient() }

    fun getContentService(): FlipboardApiClient = contentService

    /**
     * Each alias below returns the same lazily built contentService.
     */
    val flapClient: FlipboardApiClient
        get() = contentService

    @get:JvmName("flapClientInstance")
    val flap: FlipboardApiClient
        get() = contentService

    fun getFlap(): FlipboardApiClient = contentService

    fun apiClient(): FlipboardApiClient = contentService

    fun getApiClient(): FlipboardApiClient = contentService

    /** The older URL-building client (lists, follows, read marks, tracking pings). */
    val preferenceStore: FlapApi2 by lazy { FlapApi2(context) }

    /**
     * The same object as preferenceStore, typed as its base class.
     */
    fun urlManager(): MagazineViewModel = preferenceStore

    /** The URL with the backend's base address when it is a path, unchanged when absolute. */
    fun resolveUrl(url: String): String {
        // Absolute http and https URLs pass unchanged; any other URL is treated as a path.
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        val baseUrl = FlapBaseUrlSettings.baseUrl.trimEnd('/')
        // Slashes are trimmed on both sides so exactly one joins them: base "B/" with "/users"
        // gives "B/users".
        return baseUrl + "/" + url.trimStart('/')
    }

    /** Fetches likes, comments and metrics for the given social ids and hands the result to [callback] on the main thread. */
    fun fetchCommentary(socialIds: List<String>, callback: (CommentaryResult<FeedItem>) -> Unit) {
        // Runs on an io thread; the result is handed over on the main thread, and a failure is
        // only logged, so callback is not called then.
        contentService.getApiService().getActivity(socialIds)
            .subscribeOn(Schedulers.io())
            .subscribe({ result -> runOnMainThread { callback(result) } }, { e -> log.warn("fetch commentary failed: %s", e) })
    }

    fun getCommentary(socialIds: List<String>, callback: (CommentaryResult<FeedItem>) -> Unit) = fetchCommentary(socialIds, callback)

    /** Refetches commentary of items in feeds as it expires. */
    val commentaryFetcher: ActivityFetcher by lazy { ActivityFetcher() }

    /** Loads the images of the items that come next in a feed ahead of time. */
    private val itemPrefetcher: ItemPrefetcher by lazy { ItemPrefetcher(context) }

    fun itemPrefetcher(): ItemPrefetcher = itemPrefetcher

    /** The bug reporting service's API holder (internal builds). */
    val jiraReporter: BugbotApiHolder by lazy { BugbotApiHolder() }

    val jiraComponent: BugbotApiHolder
        get() = jiraReporter

    /** App-wide events, for example board changes that the board screens reload on. */
    val eventBus = EventSubject<Any>()

    /** Trending search terms for the search screen, as the search service last sent them. */
    @Volatile
    var trendingSearches: List<String> = emptyList()

    // ---- Analytics and crash info ----

    val analytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(context) }

    val firebaseAnalytics: FirebaseAnalytics
        get() = analytics

    /** State written into crash reports: last section, item and screen, breadcrumbs, requests. */
    @JvmField
    val crashInfo = CrashInfo()

    fun getCrashInfo(): CrashInfo = crashInfo

    /** Network URLs are tracked in the crash info. */
    fun getRequestTracker(): CrashInfo = crashInfo

    /** Version, device and OS, for crash reports and ad requests. */
    class SystemInfo internal constructor(private val appVersion: String, private val device: String) {
        fun getAppVersion(): String = appVersion

        fun getDevice(): String = device

        /** The device model (Build.MODEL). */
        fun getModel(): String = android.os.Build.MODEL

        override fun toString(): String = "appVersion=$appVersion, device=$device, os=Android ${android.os.Build.VERSION.RELEASE}"
    }

    /**
     * A new SystemInfo on each call; the device string reads like
     * "phone-<manufacturer>-<model>-<sdk level>", with the type from deviceType.
     */
    fun getSystemInfo(): SystemInfo = SystemInfo(
        "$versionName ($buildNumber)",
        "$deviceType-${android.os.Build.MANUFACTURER}-${android.os.Build.MODEL}-${android.os.Build.VERSION.SDK_INT}"
    )

    /** Screen size and density, for crash reports. */
    fun getDisplayInfo(): String {
        // Pixels with the density and the smallest width in dp, plus whether the tablet layout is
        // on.
        val metrics = resources.displayMetrics
        return "${metrics.widthPixels}x${metrics.heightPixels}, density=${metrics.density}, " +
                "smallestWidthDp=${resources.configuration.smallestScreenWidthDp}, tabletMode=$isTabletMode"
    }

    // ---- The signed-in user ----

    @Volatile
    private var session: UserSession? = null

    /**
     * The signed-in user, or the anonymous one (uid "0"). Its uid is kept in the preferences, so
     * the next start opens the same user.
     */
    var user: UserSession
        /**
         * Double-checked: the volatile field is read without a lock, and only a miss locks the
         * manager, checks again and builds the session from the stored uid, "0" when none is
         * stored.
         */
        @JvmName("user")
        get() = session ?: synchronized(this) {
            session ?: UserSession(sharedPreferences.getString(KEY_UID, ANONYMOUS_UID)).also { session = it }
        }
        set(value) {
            session = value
            sharedPreferences.edit().putString(KEY_UID, value.uid).apply()
        }

    fun getUser(): UserSession = user

    fun currentUser(): UserSession = user

    /** The user, in its role as the store of sections and recommended boards. */
    val userRepository: UserSession
        get() = user

    /** All sections the user follows. */
    val sections: List<Section>
        get() = user.sections

    /** The followed sections plus the cover stories section. */
    val allSections: List<Section>
        get() = ArrayList<Section>(user.sections).apply { user.getCoverStory()?.let { add(0, it) } }

    /** This object in its service role; the app's services hang off it. */
    val service: FlipboardManager
        get() = this

    /** Updates the flipboard account's profile on the server; an accepted update refreshes the user's accounts. */
    fun updateUserProfile(name: String?, avatarUrl: String?, bio: String?, screenName: String?): Observable<UserInfo> =
        contentService.getApiService().updateProfile(name, avatarUrl, bio, screenName, false)
            .doOnNext { if (it.success) user.setServices(it.myServices) }

    fun updateUserProfile2(name: String?, avatarUrl: String?, bio: String?, screenName: String?): Observable<UserInfo> =
        updateUserProfile(name, avatarUrl, bio, screenName)

    /**
     * Makes the user of [info] the current one (a new session when the uid changes), takes over
     * its services and magazines, and syncs; [callback] gets the sync's result.
     */
    fun loginWithResult(info: UserInfo, callback: (UserSession, UserSession.SyncStatus, Any?) -> Unit) {
        // The same uid keeps the current session object; any other uid gets a new session.
        val newUser = if (info.userid == user.uid) user else UserSession(info.userid)
        newUser.setServices(info.myServices)
        newUser.magazines = info.magazines
        // The setter also stores the new uid in the preferences.
        user = newUser
        // The notification count is fetched before the sync starts.
        newUser.fetchNotificationCount()
        newUser.syncWithServer { syncedUser, status, extra ->
            if (status == UserSession.SyncStatus.SYNC_SUCCEEDED || status == UserSession.SyncStatus.SYNC_FAILED) {
                // Only the two final statuses get here; any other status the sync reports is
                // ignored.
                callback(syncedUser, status, extra)
            }
        }
    }

    /** Service whose login is underway, so its section can be opened when it completes. */
    @Volatile
    private var pendingServiceLogin: String? = null

    fun prepareServiceLogin(serviceName: String) {
        pendingServiceLogin = serviceName
    }

    /**
     * Finishes a login to a third-party service: the user takes over the services of [userInfo],
     * and [callback] gets the service's section once the user has synced.
     */
    fun handleServiceLogin(serviceName: String, userInfo: UserInfo, navFrom: String, callback: (UserSession, Section?, String) -> Unit) {
        pendingServiceLogin = null
        val currentUser = user
        // The current user takes the services; unlike loginWithResult, no new session is made.
        currentUser.setServices(userInfo.myServices)
        currentUser.syncWithServer { syncedUser, status, _ ->
            if (status == UserSession.SyncStatus.SYNC_SUCCEEDED || status == UserSession.SyncStatus.SYNC_FAILED) {
                // The first followed section of that service, or null when the user follows none.
                val section = syncedUser.sections.firstOrNull { it.service == serviceName }
                callback(syncedUser, section, navFrom)
            }
        }
    }

    /** Signs the user out: the server session ends, the anonymous user takes over and the app restarts at the launcher, in first launch. */
    fun logout(activity: Activity?) {
        // Only a signed-in user has a server session to end; the request runs on an io thread and
        // its failure is only logged.
        if (user.hasUid()) {
            contentService.getApiService().logout().subscribeOn(Schedulers.io())
                .subscribe({}, { e -> log.warn("logout request failed: %s", e) })
        }
        user = UserSession(ANONYMOUS_UID)
        // Clearing the first-launch flag below makes isFirstLaunch true again.
        sessionFlag = false
        sharedPreferences.edit().putBoolean(KEY_FIRST_LAUNCH_DONE, false).apply()
        if (activity != null) {
            // Clearing the task removes every screen of the signed-out user before the launcher
            // opens.
            activity.startActivity(Intent(activity, LaunchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            activity.finish()
        }
    }

    /**
     * Both aliases sign out exactly as logout does.
     */
    fun logOut(activity: Activity?) = logout(activity)

    fun signOut(activity: Activity?) = logout(activity)

    /** Disconnects one third-party service from the account. */
    fun logoutService(serviceId: String) {
        val currentUser = user
        // No account for the service means nothing changes; otherwise the account goes first, then
        // its sections.
        val account = currentUser.findAccountByService(serviceId) ?: return
        currentUser.removeAccounts(listOf(account))
        currentUser.removeSectionsByService(serviceId)
    }

    /** The user's counts came from the server (UserSession.fetchNotificationCount): the screens that show them hear it. */
    fun notifyLoggedOut() {
        // Emits a new DefaultUserScope of the current user on UserSession's task queue.
        UserSession.taskQueue.emit(DefaultUserScope(user))
    }

    /** The server asked for a reset of this user: start over as the anonymous user. */
    fun onUserReset() {
        // The user change runs on the main thread, and the setter stores uid "0".
        runOnMainThread { user = UserSession(ANONYMOUS_UID) }
    }

    /** Drops the signed-out visitor's data: a new anonymous user starts over. */
    fun clearUserData() {
        // Unlike onUserReset, this runs on the caller's thread.
        user = UserSession(ANONYMOUS_UID)
    }

    /** Clears the app's preferences (keeping the device ids) and restarts at the launcher. */
    fun resetSettings(activity: Activity?) {
        // isFirstLaunch is read while the edit is built, before clear takes effect, so the
        // first-launch state survives; the launch count is not kept and starts over at the next
        // start.
        sharedPreferences.edit()
            .clear()
            .putString(KEY_UDID, udid)
            .putString(KEY_TUUID, tuuid)
            .putString(KEY_UID, user.uid)
            .putBoolean(KEY_FIRST_LAUNCH_DONE, !isFirstLaunch)
            .apply()
        if (activity != null) {
            activity.startActivity(Intent(activity, LaunchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            activity.finish()
        }
    }

    /** Fills in the default push notification settings of config.json that the user has no value for. */
    fun ensurePushSettings(user: UserSession) {
        val config = fetchConfig()
        // Without defaults in config.json nothing changes.
        val defaults = config.pushNotificationSettingsDefaults ?: return
        val current = user.pushNotificationSettings ?: emptyMap()
        val merged = LinkedHashMap(current)
        var changed = false
        // Keys come from config.json's own list when present, else from the defaults; only Boolean
        // defaults are used, and a value the user already has is kept. A user with a=false and
        // defaults a=true, b=true ends with a=false, b=true.
        for (key in config.pushNotificationSettings ?: defaults.keys.toList()) {
            val value = defaults[key] as? Boolean ?: continue
            if (!merged.containsKey(key)) {
                merged[key] = value
                changed = true
            }
        }
        // Written only when a key was added.
        if (changed) {
            user.setPushNotificationSettings(merged)
        }
    }

    /** Fetches the content of the sections (in one request to the app's server). */
    fun refreshSections(sections: List<Section>) {
        SectionUpdater.refresh(sections, true, false)
    }

    // ---- Read marks ----

    /** Items waiting to be marked read on the server, by id. */
    val unreadItems: MutableMap<String, FeedItem> = ConcurrentHashMap()

    /** Set while a mark-read request is in flight. */
    val markingAsRead = AtomicBoolean(false)

    /**
     * Queues [item] (when given) to be marked read, and sends the queue unless a request is
     * already in flight; [MarkReadCallback] sends what was queued meanwhile.
     */
    fun markItemRead(section: Section, item: FeedItem?) {
        val id = item?.id
        // An item without an id is not queued.
        if (item != null && id != null) {
            unreadItems[id] = item
        }
        // compareAndSet lets only one request be in flight; a call made while one runs only queues
        // its item.
        if (unreadItems.isEmpty() || !markingAsRead.compareAndSet(false, true)) {
            return
        }
        // A copy, so items queued meanwhile are not part of this request.
        val items = ArrayList(unreadItems.values)
        preferenceStore.markRead(user, section.sectionId, section.service, items, MarkReadCallback(items, this, section))
    }

    fun setReadItem(section: Section, item: FeedItem?) = markItemRead(section, item)

    // ---- First launch, navigation and session state ----

    /** True until the first-launch flow has been completed once. */
    val isFirstLaunch: Boolean
        get() = !sharedPreferences.getBoolean(KEY_FIRST_LAUNCH_DONE, false)

    /**
     * Renamed on the JVM, since the property's getter already has the name isFirstLaunch.
     */
    @JvmName("isFirstLaunchCall")
    fun isFirstLaunch(): Boolean = isFirstLaunch

    fun markFirstLaunchDone() {
        // isFirstLaunch reads the new value at once, since apply updates the preferences in memory
        // before writing them in the background.
        sharedPreferences.edit().putBoolean(KEY_FIRST_LAUNCH_DONE, true).apply()
    }

    /** A fresh install: the first start of the app, before first launch was completed. */
    fun isFreshInstall(): Boolean = isFirstLaunch && launchCount <= 1

    /** First-launch screens (cover, category picker, topic picker) that exist right now. */
    private val firstLaunchScreens = java.util.concurrent.atomic.AtomicInteger()

    private fun isFirstLaunchScreen(activity: Activity) =
        activity is FirstLaunchCoverActivity || activity is FirstLaunchCategoryPickerActivity || activity is TopicPickerActivity

    /** True while a first-launch screen is open, so deep links don't start the flow again. */
    fun isFirstLaunchFlowActive(): Boolean = firstLaunchScreens.get() > 0

    /** Sections picked during first launch. */
    @JvmField
    val firstRunSections: MutableSet<flipboard.model.FirstRunSection> = LinkedHashSet()

    fun getFirstRunSections(): MutableSet<flipboard.model.FirstRunSection> = firstRunSections

    /** State of the first-launch screens, kept while the flow moves between activities. */
    var savedBundle: Bundle? = null

    /** True for the rest of this process once first launch has been started from a fresh install. */
    var sessionFlag: Boolean = false

    /** Where the next screen was opened from, for usage events; read once by that screen. */
    @JvmField
    var pendingNavFrom: String? = null

    fun setPendingNavFrom(navFrom: String?) {
        pendingNavFrom = navFrom
    }

    /** A deep link to open once the launch flow finishes. */
    var pendingUrl: String? = null

    /** Drops the pending deep link and its nav-from, so the launch flow opens nothing extra. */
    fun clearPendingNav() {
        pendingNavFrom = null
        pendingUrl = null
    }

    /** Set when the app came back from the background while a service re-login is pending. */
    var wasBackgrounded: Boolean = false

    /** The resumed activity, if any. */
    var currentActivity: Activity? = null
        /**
         * Only the lifecycle callbacks below change it.
         */
        private set

    /** The usage-event reporter, started with the app; every UsageEvent is created through it. */
    val usageTracker: UsageTracker = UsageTracker(this.context, networkManager.client).also {
        // Built during construction, and both static entry points are set to it at once.
        UsageTracker.instance = it
        UsageEvent.usageManager = it
    }

    /** Activities of the app that are started: the app is in the foreground while there are any. */
    private var startedActivities = 0

    /**
     * True until the first foreground.
     */
    private val startSync = AtomicBoolean(true)

    /**
     * The app came to the foreground: the network is used again, the remote files that the app
     * reads (config.json, services.json, dynamicStrings.json, firstLaunch.json) are checked for a newer copy on the
     * server, and at the first start a signed-in user's state is synced down.
     */
    private fun onForeground() {
        // Undoes the pause done when the last activity stopped.
        networkManager.resume()
        for (name in listOf("config.json", "services.json", "dynamicStrings.json", "firstLaunch.json")) {
            getOrCreateFetcher(name).checkForUpdate()
        }
        // getAndSet runs before the uid test, so the flag is spent at the first foreground even
        // for the anonymous user, and a later sign-in does not get this sync.
        if (startSync.getAndSet(false) && user.hasUid()) {
            user.syncNow()
        }
        // Unlike the sync, this runs at every foreground.
        user.fetchNotificationCount()
    }

    init {
        (this.context as? Application)?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Counted from creation to destruction, so a first-launch screen kept in the back
                // stack still counts until it is destroyed.
                if (isFirstLaunchScreen(activity)) firstLaunchScreens.incrementAndGet()
            }

            override fun onActivityStarted(activity: Activity) {
                // The step from 0 to 1 is the move to the foreground: A starts (1, onForeground
                // runs), B starts (2), A stops (1), B stops (0, the network pauses).
                if (startedActivities++ == 0) onForeground()
            }
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                // Cleared only when the paused activity is still the current one, so a late pause
                // of an older screen keeps the newer one.
                if (currentActivity === activity) currentActivity = null
            }

            override fun onActivityStopped(activity: Activity) {
                // Reaching 0 means no activity of the app is started: the network stays paused
                // until the next onForeground.
                if (--startedActivities == 0) networkManager.pause()
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                if (isFirstLaunchScreen(activity)) firstLaunchScreens.decrementAndGet()
            }
        })
    }

    // ---- Touch ----

    @Volatile
    private var currentTouch: SwipeGestureTracker? = null

    /** The swipe being tracked; null when the finger is up. */
    fun setCurrentTouch(tracker: SwipeGestureTracker?) {
        // A volatile write, so other threads see the new tracker.
        currentTouch = tracker
    }

    val isTouchActive: Boolean
        get() = currentTouch != null

    val isCurrentTouchEnabled: Boolean
        get() = isTouchActive

    /** Taps are ignored while a fling is underway. */
    fun isInputBlocked(): Boolean = currentTouch?.flung == true

    // ---- PIN lock ----

    /** True when [pin] is one of the PINs config.json lists. */
    fun isPinMatch(pin: String?): Boolean = pin != null && fetchConfig().getPins()?.any { it.pin == pin } == true

    /**
     * Settings can't be changed on a PIN-locked device (config.json lists PINs) until a valid PIN
     * has been entered; PinEntryFragment keeps the last accepted one under "last_used".
     */
    fun isSettingsChangeBlocked(): Boolean =
        !fetchConfig().getPins().isNullOrEmpty() && !isPinMatch(sharedPreferences.getString("last_used", null))

    // ---- Logging ----

    fun getLog(): FlipLog = log

    companion object {
        /**
         * Preference keys; renaming one loses the value stored under the old key.
         */
        private const val KEY_UID = "uid"
        private const val KEY_UDID = "udid"
        private const val KEY_TUUID = "tuuid"
        private const val KEY_LAUNCH_COUNT = "launch_count"
        private const val KEY_FIRST_LAUNCH_DONE = "first_launch_done"
        private const val ANONYMOUS_UID = "0"
        /**
         * Passed to UsersDatabaseHelper with the magazines table definition.
         */
        private const val USERS_DATABASE_VERSION = 10
        /**
         * Passed to NetworkMonitor, in seconds.
         */
        private const val PING_INTERVAL_SECONDS = 30L

        /**
         * Set only by the first init block; volatile so every thread reads the latest manager.
         */
        @Volatile
        private var current: FlipboardManager? = null

        /** The bare entries [getConfigService] made for services that services.json does not list. */
        private val unlistedServices = HashMap<String, ConfigService>()

        /** The process's manager; it exists once the application has been injected. */
        val instance: FlipboardManager
            @JvmName("currentInstance")
            get() = current ?: throw IllegalStateException("FlipboardManager is created when FlipboardApplication is injected")

        @JvmStatic
        fun getInstance(): FlipboardManager = instance

        /** [instance], for callers that read it through a function. */
        @JvmStatic
        fun instance(): FlipboardManager = instance

        /** [instance], under the name that callers reaching it through the Companion use. */
        val INSTANCE: FlipboardManager
            get() = instance

        /** Set to keep the login screen from offering saved (Smart Lock) credentials. */
        @JvmField
        var skipSavedCredentials: Boolean = false
    }
}
