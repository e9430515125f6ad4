/*
 * Provider functions for the app-wide graph. A few of them build objects: ServiceManager, the
 * request log, and the repositories over the given FlapService. Most return lambdas that read
 * FlipboardManager.instance and its user each time they run, so callers see the current user state
 * rather than what it was at injection. Lambdas that need an activity cast the given Context to
 * FlipboardActivity. When it is not one they do nothing, or report false.
 */
package app.di

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.ads2.BranchDeepLinkHandler
import app.ads2.CrashReporter
import app.flip.compose.ServiceUrlProvider
import app.math.RxUtils
import app.rx.ApiSubscriber
import app.meldetor.ui.PixelfedRepository
import ads.reporting.SectionUsageEvents
import android.content.SharedPreferences
import api.ApiClient
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchProvider
import com.flipboard.customFeed.WebdomainRepository
import com.flipboard.data.models.Magazine
import com.flipboard.data.models.ValidSectionLink
import core.CoreConfig
import customfeed.BoardRepository
import customfeed.SourcesRepository
import flap.FlapService
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLauncher
import flipboard.io.RequestLogStore
import flipboard.model.UserState
import flipboard.service.AccountPromptHelper
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.ServiceManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.TimeUtil
import app.usage.UsageEvents
import logging.CrashLogger
import mastodon.data.MastodonRepository
import okhttp3.Interceptor
import preferences.UserSharedPreferences
import user.UserRepository
import kotlin.math.abs

/**
 * The application-wide bindings of the dependency graph that are not plain constructors: the
 * FlipboardManager (as ServiceManager), the request log, Branch's platform callbacks, the
 * repositories built on the backend service, and the small functions that the view models get
 * instead of the user session itself.
 */
object AppModule {

    /** Request code of the service login started by [provideLoginFlow]. */
    private const val REQUEST_SERVICE_LOGIN = 4301

    /**
     * Passes the given dependencies to the ServiceManager constructor in its parameter order.
     */
    fun provideServiceManager(
        context: Context,
        requestLogStore: RequestLogStore,
        interceptors: List<Interceptor>,
        branchProvider: BranchProvider,
        userRepository: UserRepository
    ): ServiceManager = ServiceManager(context, requestLogStore, interceptors, branchProvider, userRepository)

    /**
     * Each call makes a new, empty store. provideLoggingInterceptor returns the interceptor of
     * whichever store it receives, so logged responses appear only in that instance.
     */
    fun provideRequestLogger(): RequestLogStore = RequestLogStore()

    /** The app's version name and build number, from the installed package. */
    fun provideCoreConfig(): CoreConfig =
        CoreConfig(FlipboardManager.instance.versionName, FlipboardManager.instance.buildNumber)

    /** Logs each API response into the request log. */
    fun provideLoggingInterceptor(logStore: RequestLogStore): Interceptor = logStore.interceptor

    fun provideCustomFeedRepository(): WebdomainRepository = WebdomainRepository()

    /** Where FLAP is, as the preferences say (base-url override) or the app's default. */
    fun provideSettingsConfig(sharedPreferences: SharedPreferences): ApiClient = ApiClient(sharedPreferences)

    /**
     * The graph binds each of these four by return type, not by function name: MastodonRepository,
     * PixelfedRepository, SourcesRepository and BoardRepository, each built around the given
     * FlapService.
     */
    fun provideFlapClient(flapService: FlapService): MastodonRepository = MastodonRepository(flapService)

    fun provideFlapStore(flapService: FlapService): PixelfedRepository = PixelfedRepository(flapService)

    fun provideFlapService(flapService: FlapService): SourcesRepository = SourcesRepository(flapService)

    fun provideBoardRepository(flapService: FlapService): BoardRepository = BoardRepository(flapService)

    /** Reports non-fatal errors to the crash reporter. */
    fun provideThrowableLogger(): CrashLogger = object : CrashLogger {
        // Every non-fatal throwable, with its optional message, goes unchanged to
        // CrashReporter.logException.
        override fun log(throwable: Throwable, message: String?) {
            CrashReporter.logException(throwable, message)
        }
    }

    /** Branch's callbacks into the app: deep link state, referrals and the invite chooser. */
    fun provideBranchInstance(): BranchHelper = BranchDeepLinkHandler

    /** The badge icon of a service, by service id. */
    fun provideServiceDisplayNames(): ServiceUrlProvider = object : ServiceUrlProvider {
        override fun serviceUrlFor(serviceId: String): String? = FlipboardManager.instance.getServiceIcon(serviceId, null)
    }

    /** The user's own magazines, as data models. */
    fun magazinesSupplier(): () -> List<Magazine> = {
        with(SectionUsageEvents) {
            // mapNotNull drops magazines that toDataMagazine returns null for. The with block
            // brings that extension into scope from SectionUsageEvents.
            FlipboardManager.instance.user.getMagazines().mapNotNull { it.toDataMagazine() }
        }
    }

    /** Magazines the user contributes to, as data models. */
    fun contributorMagazinesSupplier(): () -> List<Magazine> = {
        with(SectionUsageEvents) {
            // Same conversion as for the user's own magazines, applied to the contributor list.
            FlipboardManager.instance.user.getContributorMagazines().mapNotNull { it.toDataMagazine() }
        }
    }

    /**
     * Read on every call, so a confirmation made after injection is seen.
     */
    fun emailConfirmedSupplier(): () -> Boolean = { FlipboardManager.instance.user.hasVerifiedEmail() }

    /**
     * Null when the user has no flipboard account or that account has no e-mail.
     */
    fun userEmailSupplier(): () -> String? = { FlipboardManager.instance.user.getAccount("flipboard")?.email }

    /** The flipboard account's display name, or its user name when it has none. */
    fun provideProfileNameSupplier(context: Context): () -> String = {
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        account?.name?.takeIf { it.isNotBlank() } ?: account?.screenName ?: ""
    }

    /** The avatar URL of the user's account on a service ("" without an account). */
    fun provideServiceUsernameLookup(): (String) -> String = { service ->
        FlipboardManager.instance.user.getAccount(service)?.profileImageUrl ?: ""
    }

    /** A round placeholder avatar of the given size in pixels with the name's first letter. */
    fun provideIconLoader(context: Context): (String, Int) -> Drawable = { name, size ->
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val background = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The hue comes from the name's hash, so a name always gets the same color, e.g. a
            // hash of 725 gives hue 5.
            val hue = (abs(name.hashCode()) % 360).toFloat()
            color = Color.HSVToColor(floatArrayOf(hue, 0.45f, 0.75f))
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, background)
        val letter = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: ""
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // The letter is half the avatar's size, e.g. 48 px text in a 96 px icon. The baseline
            // below centers it vertically from the font's ascent and descent.
            textSize = size * 0.5f
            textAlign = Paint.Align.CENTER
        }
        val baseline = size / 2f - (text.descent() + text.ascent()) / 2f
        canvas.drawText(letter, size / 2f, baseline, text)
        BitmapDrawable(context.resources, bitmap)
    }

    /**
     * Refetches the likes and comments of an item after it changed (commented on, liked): each
     * change asks again, where the prefetcher would skip an item that it fetched a moment ago.
     */
    fun provideSocialActivitySender(): (String, String) -> Unit = { sectionId, itemId ->
        val manager = FlipboardManager.instance
        val item = manager.user.findSection(sectionId)?.findItemById(itemId)
        val socialId = item?.socialActivityId
        if (item != null && socialId != null) {
            // A missing section, item or social id fetches nothing. The first returned activity
            // replaces the item's own and expires at now plus its ttl. Errors end in
            // ApiSubscriber.
            RxUtils.applySchedulers(manager.contentService.api.getActivity(listOf(socialId)))
                .doOnNext { result -> result.items.firstOrNull()?.let { item.setActivity(it, System.currentTimeMillis() + TimeUtil.toMillis(it.ttl)) } }
                .subscribe(ApiSubscriber())
        }
    }

    /** Mutes a comment's author: user name, user id and display name. */
    fun provideAlertShower(): (String, String, String) -> Unit = { username, userId, displayName ->
        val author = UserState.MutedAuthor()
        author.authorUsername = username
        author.authorID = userId
        author.authorDisplayName = displayName
        author.serviceName = "flipboard"
        FlipboardManager.instance.user.muteAuthors(listOf(author))
    }

    /** Asks the user to confirm the e-mail address: section id, section title, reason and nav-from. */
    fun provideSupportEmailSender(): (Context, String, String, String, String) -> Unit = { context, sectionId, sectionName, action, navFrom ->
        val activity = context as? FlipboardActivity
        if (activity != null) {
            // The e-mail may be null without a flipboard account, and the prompt receives it as
            // is.
            val email = FlipboardManager.instance.user.getAccount("flipboard")?.email
            AccountPromptHelper.showConfirmEmailPrompt(activity, sectionId, sectionName, email, action, navFrom)
        }
    }

    /** Opens a section link from a comment or mention. */
    fun provideSectionLinkAction(): (Context, ValidSectionLink, String) -> Unit = { context, sectionLink, navFrom ->
        SectionLauncher.fromLink(sectionLink).launchSection(context, navFrom)
    }

    /**
     * Signs in to a service: reports true at once when the user has the account already,
     * otherwise opens the service login and reports whether it succeeded.
     */
    fun provideLoginFlow(): (Context, String, String, (Boolean) -> Unit) -> Unit = { context, service, navFrom, onLogin ->
        val activity = context as? FlipboardActivity
        when {
            // An existing account answers true at once with no UI. A context that is not a
            // FlipboardActivity cannot start a login, so it answers false. After a login, true
            // needs both RESULT_OK and the account now being present, so a cancelled or failed
            // login reports false.
            FlipboardManager.instance.user.hasAccount(service) -> onLogin(true)
            activity == null -> onLogin(false)
            else -> AccountPromptHelper.startServiceLogin(
                activity, service, navFrom, null, REQUEST_SERVICE_LOGIN,
                FlipboardActivity.ActivityResultListener { _, resultCode, _ ->
                    onLogin(resultCode == Activity.RESULT_OK && FlipboardManager.instance.user.hasAccount(service))
                }
            )
        }
    }

    /** Ids of the authors the user muted. */
    fun provideServiceNamesSupplier(): () -> List<String> = { FlipboardManager.instance.user.getMutedAuthorIds() }

    /** Syncs the user's state with the server now. */
    fun provideUserSyncer(): () -> Unit = { FlipboardManager.instance.user.syncNow() }

    /** Whether the user has an account on the service (by service id). */
    fun provideIsLoggedInToService(): (String) -> Boolean = { service -> FlipboardManager.instance.user.hasAccount(service) }

    /**
     * The usage event of an action on an item of a section, with the section's and the item's
     * common data; null when the section or the item is not loaded, so nothing is logged.
     */
    fun provideCommonItemUsageEvent(): (UsageEvent.EventCategory, UsageEvent.EventAction, String, String?) -> UsageEvent? =
        { category, action, sectionId, itemId ->
            val section = FlipboardManager.instance.user.findSection(sectionId)
            val item = if (itemId != null) section?.findItemById(itemId) else null
            if (item != null) UsageEvents.createItemEvent(category, action, section, item, null) else null
        }

    /** The community guidelines page, from the server's configuration. */
    fun provideCommunityGuidelinesUrl(): () -> String = { ConfigManager.config.CommunityGuidelinesURLString }

    /** The preferences of the signed-in user's choices, kept in the app's preferences file. */
    fun provideUserSharedPreferences(): UserSharedPreferences = UserSharedPreferences(FlipboardManager.instance.sharedPreferences)
}
