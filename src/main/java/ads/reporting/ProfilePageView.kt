/*
 * Builds and drives the signed-in user's profile screen: a header, a metric bar, and a flipper
 * that switches between a magazine/board grid and a storyboards list. The constructor inflates the
 * layout, fills the metric bar from counts cached in user preferences and wires every click.
 * refreshProfile, called from openSubTab or after a sign-up, fetches commentary metrics, boards
 * and storyboards in the background and applies them on the main thread. contentPage, the
 * flipper's displayed child and the FAB's visibility are kept in step by setContentPage. Login and
 * session events received while the view is attached reload parts of the screen.
 */
package ads.reporting

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.ads2.Navigation
import app.ads2.SignInManager
import app.ads2.getFlipboardActivity
import app.math.StringFormatter.format
import app.math.observeOnMain
import app.math.subscribeOnIo
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.MetricBar
import flipboard.gui.SubTabHost
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.board.ProfileHeaderView
import flipboard.gui.section.NavTarget
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.FeedActionsHandler.share as shareSection
import flipboard.history.ViewHistoryActivity
import flipboard.history.ViewHistoryHelper
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.preference.FLPreferenceActivity
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.MagazineRequest
import flipboard.service.MessageRequest
import flipboard.service.Section
import flipboard.service.SessionUserService
import flipboard.service.TitlesChangedRequest
import flipboard.service.UserScopedConfig
import flipboard.service.UserSession
import flipboard.service.SettingsPreferences.userPreferences
import flipboard.toolbox.usage.UsageEvent
import followers.FollowersView
import login.LoginManager
import flipboard.activities.LoginResult
import melsarix.MelsaRixController
import melsarix.MelsaRixItem
import melsarix.StoryboardsController
import app.rx.ApiSubscriber
import app.rx.bindTo
import app.feed.text.UiUtils

/**
 * onShareProfile runs only after a share has actually been started, which needs the user to have
 * an account for the "flipboard" service.
 */
class ProfilePageView(
    context: Context,
    private val onShareProfile: () -> Unit = {}
) : CoordinatorLayout(context), SubTabHost {
    val profileHeaderView: ProfileHeaderView by bindView(R.id.profile_page_header)
    private val headerViewHistoryButton: View by bindView(R.id.profile_page_header_history)
    private val headerSettingsButton: View by bindView(R.id.profile_page_header_settings)
    private val headerFindFriendsButton: View by bindView(R.id.profile_page_header_find_friends)
    private val headerShareProfileButton: View by bindView(R.id.profile_page_header_share_profile)
    private val metricBar: MetricBar by bindView(R.id.profile_header_metric_bar)
    private val viewFlipper: ViewFlipper by bindView(R.id.profile_page_content_container)
    private val followersCountFormat: String by bindString(R.string.follower_header_view_placeholder_format)
    private val createMagazineFab: FloatingActionButton by bindView(R.id.magazine_grid_floating_action_button)
    // Tracks which flipper page is showing; init forces MAGAZINES, so this default only matters
    // for the comparison inside that first setContentPage call.
    private var contentPage: UsageTab = UsageTab.MAGAZINES
    // Holds the last known metric counts, so the bar shows them before a fresh commentary fetch
    // arrives; updateMetrics writes new values back here.
    private val prefs: SharedPreferences = userPreferences
    private val melsaRixController: MelsaRixController
    private val storyboardsController: StoryboardsController
    // Non-null only while the anonymous sign-up prompt is inflated; onAttachedToWindow removes the
    // view and clears this once no pending account remains.
    private var anonymousEduView: View? = null
    // SubTabHost's view is this layout itself.
    override val view: ProfilePageView
        get() = this

    // Receives taps from the magazine grid; magazines open through Navigation and boards launch as
    // sections, both tagged with the "profile" source.
    private inner class MelsaRixClickListener : MelsaRixController.ItemActionListener {
        override fun onItemAction(melsaRixItem: MelsaRixItem) {
            when (melsaRixItem) {
                // Header and promo items open nothing
                is MelsaRixItem.HeaderItem -> {
                }
                is MelsaRixItem.SmartMagazinesPromo -> {
                }
                is MelsaRixItem.MagazineItem -> {
                    Navigation.openMagazine(context, melsaRixItem.magazine, "profile")
                }
                is MelsaRixItem.BoardItem -> {
                    val section = melsaRixItem.section
                    val launcher = SectionLauncher.fromToc(section)
                    launcher.launchSection(context, "profile")
                }
            }
        }
    }

    init {
        // The views bound by id live in this inflated layout, so it has to run before any of them
        // is touched below.
        LayoutInflater.from(context).inflate(R.layout.profile_page, this)
        profileHeaderView.onProfileClickListener = { openAccountSettings(context) }
        profileHeaderView.onUsernameClickListener = { openAccountSettingsFromUsername(context) }
        profileHeaderView.onFollowersClickListener = { showFollowersSheet(context) }
        profileHeaderView.bindAccount(context)
        headerSettingsButton.setOnClickListener { openSettings(context, it) }
        headerFindFriendsButton.setOnClickListener { openFindFriends(context, it) }
        headerShareProfileButton.setOnClickListener { openShareProfile(it) }
        val list = listOf(
            Metric("articles"),
            Metric("favorite"),
            Metric("magazineCount"),
            Metric("packageCount"),
            Metric("videos")
        )
        // shouldShowMetric hides articles, favorite and videos, and hides every metric when the
        // user is not logged in, so of these five only magazineCount and packageCount can appear.
        metricBar.addMetrics(list) { shouldShowMetric(it) }
        // Seeds the bar from cached counts, with 0 when nothing has been cached yet; updateMetrics
        // later overwrites both the bar and the cache.
        metricBar.updateMetricCount(
            "favorite",
            prefs.getInt("local_like_count", 0)
        )
        metricBar.updateMetricCount(
            "articles",
            prefs.getInt("local_flip_count", 0)
        )
        metricBar.updateMetricCount(
            "packageCount",
            prefs.getInt("local_storyboard_count", 0),
            true
        )
        metricBar.updateMetricCount(
            "videos",
            prefs.getInt("local_video_count", 0),
            true
        )
        val recyclerView = RecyclerView(context)
        // The callback's count is added to the user's allMagazines size in updateMagazineCount, so
        // the magazine metric follows changes the grid reports.
        melsaRixController = MelsaRixController(
            recyclerView,
            true,
            true
        ) { count ->
            updateMagazineCount(
                count
            )
        }.apply {
            setItemActionListener(MelsaRixClickListener())
        }
        val drawable = createMagazineFab.drawable
        UiUtils.tintDrawable(drawable, UiUtils.getColorRes(context, R.color.white))
        createMagazineFab.setOnClickListener { openCreateMagazine(context, it) }
        storyboardsController = StoryboardsController(context) { openTocSection(context, it) }
        // The order of these two addView calls sets the child positions that setContentPage
        // selects through contentPage.index.
        viewFlipper.addView(recyclerView)
        viewFlipper.addView(storyboardsController.view)
        // Forced so the FAB visibility, the selected metric and the displayed child are applied
        // even though contentPage already equals MAGAZINES.
        setContentPage(UsageTab.MAGAZINES, true)
        // With a pending account the sign-up prompt is inflated from its stub and the share button
        // is hidden; both are undone in onAttachedToWindow.
        if (SignInManager.hasPendingAccount()) {
            val eduView = findViewById<ViewStub>(R.id.profile_page_anonymous_edu).inflate()
            eduView.findViewById<View>(R.id.profile_anonymous_signup_button)
                .setOnClickListener { openSignUp(it) }
            anonymousEduView = eduView
            headerShareProfileButton.visibility = View.GONE
        }
        metricBar.onMetricClickListener = { onMetricClick(context, it) }
        headerViewHistoryButton.setOnClickListener { openViewHistory(context, it) }
    }

    private fun showFollowersSheet(context: Context) {
        val sheet = BottomSheetDialog(context)
        val uid = FlipboardManager.instance
            .user
            .uid
        // The follower list is built for the current user's uid and shown in a bottom sheet; the
        // tap is logged after the sheet is shown.
        sheet.setContentView(FollowersView(context, uid).view)
        sheet.show()
        UsageEvent.create(
            UsageEvent.EventAction.tap_followers,
            UsageEvent.EventCategory.profile
        ).submit()
    }

    private fun openSettings(context: Context, view: View) {
        FLPreferenceActivity.launch(context)
    }

    private fun openFindFriends(context: Context, view: View) {
        Navigation.openFindPeople(
            context,
            FlipboardManager.instance.user.uid,
            "profile"
        )
    }

    private fun openShareProfile(view: View) {
        // Sharing needs the account for the "flipboard" service; without one nothing is shared and
        // onShareProfile is not called.
        val findAccountByService = FlipboardManager.instance.user.findAccountByService("flipboard")
        if (findAccountByService != null) {
            val section = Section(findAccountByService)
            shareSection(
                SectionNavParams(
                    getFlipboardActivity(this),
                    section,
                    "profile"
                ),
                NavTarget.SectionNavTarget(section)
            )
            onShareProfile()
        }
    }

    private fun shouldShowMetric(s: String?): Boolean {
        // For a logged-in user this shows magazineCount and packageCount and hides articles,
        // favorite and videos; a null metric type passes the type checks.
        return !FlipboardManager.instance.user.isNotLoggedIn && s != "articles" && s != "favorite" && s != "videos"
    }

    private fun updateMagazineCount(count: Int) {
        // Example: with 3 magazines in allMagazines and a reported count of 2, the bar shows 5.
        metricBar.updateMetricCount("magazineCount",
            FlipboardManager.instance.user.allMagazines.size + count)
    }

    private fun onCommentaryLoaded(result: CommentaryResult<FeedItem>) {
        val profileMetrics = result.profileMetrics
        // A null or empty metrics list leaves the bar and header as they were.
        if (profileMetrics != null && !profileMetrics.isEmpty()) {
            // post queues the update on the view's UI thread, since the commentary callback may
            // arrive on another thread.
            post { updateMetrics(profileMetrics) }
        }
    }

    private fun updateMetrics(list: List<Metric>) {
        val shownMetrics = ArrayList<Metric>()
        for (metric in list) {
            // magazineCount is left out because updateMelsaRix and updateMagazineCount set it from
            // the loaded lists; follow is left out as well.
            if (metric.type != "follow" && metric.type != "magazineCount") {
                shownMetrics.add(metric)
            }
        }
        for (metric in shownMetrics) {
            when (metric.type) {
                "articles" -> {
                    prefs.edit().putInt("local_flip_count", metric.raw).apply()
                    metricBar.updateMetric(metric)
                }
                "follower" -> profileHeaderView.setFollowersCount(format(
                    followersCountFormat,
                    metric.value))
                "favorite" -> {
                    prefs.edit().putInt("local_like_count", metric.raw).apply()
                    metricBar.updateMetric(metric)
                }
                "packageCount" -> {
                    prefs.edit().putInt("local_storyboard_count", metric.raw).apply()
                    metricBar.updateMetric(metric, true)
                }
                "videos" -> {
                    prefs.edit().putInt("local_video_count", metric.raw).apply()
                    metricBar.updateMetric(metric, true)
                }
            }
        }
    }

    private fun setContentPage(contentPage: UsageTab, force: Boolean): Boolean {
        // Without force, choosing the page already shown does nothing and returns false, which
        // onMetricClick uses to scroll to the top instead.
        if (!force && this.contentPage == contentPage) {
            return false
        }
        // The page-change event is logged only on a real change, so a forced call for the page
        // already showing logs nothing.
        if (this.contentPage != contentPage) {
            UsageEvent.create(
                contentPage.usageType,
                UsageEvent.EventCategory.profile
            ).submit()
        }
        this.contentPage = contentPage
        // The create-magazine button appears only on the magazines page and only for a logged-in
        // user.
        createMagazineFab.visibility =
            if (this.contentPage != UsageTab.MAGAZINES || FlipboardManager.instance.user.isNotLoggedIn) View.GONE else View.VISIBLE
        metricBar.selectedMetric = contentPage.metricType
        viewFlipper.displayedChild = contentPage.index
        return true
    }

    private fun loadMagazines(newlyAddedMagazineToScrollTo: String?) {
        // Logged-out users get no load, so the grid keeps whatever it last showed.
        if (FlipboardManager.instance.user.isNotLoggedIn) {
            return
        }
        val magazines = FlipboardManager.instance
            .user
            .magazines
        val contributorMagazines = FlipboardManager.instance
            .user
            .contributorMagazines
        // Boards are collected first, the grid is filled once the stream is done
        var boards: List<TocSection> = emptyList()
        observeOnMain(subscribeOnIo(FlipboardManager.instance
            .contentService
            .loadBoards()))
            .doOnNext { boards = it }
            .doOnComplete { updateMelsaRix(magazines,
                contributorMagazines,
                boards,
                newlyAddedMagazineToScrollTo) }
            .subscribe(ApiSubscriber())
    }

    private fun updateMelsaRix(list: List<Magazine>,
                                   list2: List<Magazine>,
                                   list3: List<TocSection>,
                                   newlyAddedMagazineToScrollTo: String?) {
        // list and list2 are the user's own and contributor magazines, list3 the boards, in the
        // order loadMagazines passes them.
        melsaRixController.setMagazineLists(list, list2, list3)
        if (newlyAddedMagazineToScrollTo != null) {
            melsaRixController.scrollToRemoteId(newlyAddedMagazineToScrollTo)
        }
        // Example: 4 own magazines, 1 contributor magazine and 2 boards set the metric to 7.
        metricBar.updateMetricCount("magazineCount",
            list.size + list2.size + list3.size)
    }

    private fun loadStoryboards() {
        if (FlipboardManager.instance.user.isNotLoggedIn) {
            return
        }
        val storyboardsList = FlipboardManager.instance.contentService.client.getStoryboardsList()
        observeOnMain(subscribeOnIo(storyboardsList))
            .doOnNext { listStoryboardsResponse ->
                val tocSection: List<TocSection>
                // A null packages list gives an empty storyboard list, and packages whose
                // toTocSection returns null are dropped; three packages with one null conversion
                // show two storyboards.
                val packages = listStoryboardsResponse.packages
                if (packages != null) {
                    val sections = ArrayList<TocSection>()
                    for (meta in packages) {
                        val toTocSection = meta.toTocSection()
                        if (toTocSection != null) {
                            sections.add(toTocSection)
                        }
                    }
                    tocSection = sections
                } else {
                    tocSection = emptyList()
                }
                storyboardsController.setStoryboards(tocSection)
            }
            .subscribe(ApiSubscriber())
    }

    private fun handleLoginResult(loginResult: LoginResult) {
        // A failed login leaves the page and data untouched; on success the magazines page is
        // forced and all profile data reloaded.
        if (loginResult.isSuccess) {
            setContentPage(UsageTab.MAGAZINES, true)
            refreshProfile()
        }
    }

    private fun refreshProfile() {
        val s = "flipboard-_posts_:m:" + FlipboardManager.instance.user.uid + "-0"
        // Commentary for this single id supplies the profile metrics through onCommentaryLoaded;
        // the magazine and storyboard loads run alongside it.
        FlipboardManager.instance.fetchCommentary(listOf(s)) { onCommentaryLoaded(it) }
        loadMagazines(null)
        loadStoryboards()
    }

    private fun openAccountSettings(context: Context) {
        FLPreferenceActivity.launchForScreen(context, FLPreferenceActivity.TargetScreen.Account)
    }

    private fun openAccountSettingsFromUsername(context: Context) {
        FLPreferenceActivity.launchForScreen(context, FLPreferenceActivity.TargetScreen.Account)
    }

    private fun openCreateMagazine(context: Context, view: View) {
        // The context must be a FlipboardActivity, otherwise this cast throws.
        showMagazineCreateOptions(context as FlipboardActivity, false, "profile")
    }

    private fun openTocSection(context: Context, tocSection: TocSection) {
        val launcher = SectionLauncher.fromToc(tocSection)
        launcher.launchSection(context, "profile")
    }

    private fun openSignUp(view: View) {
        // The sign-up result is delivered to handleLoginResult.
        AccountLoginActivity.startForResult(
            getFlipboardActivity(this),
            "profile",
            isLoginOnly = false,
            requestCode = 1234
        ) { handleLoginResult(it) }
    }

    private fun onMetricClick(context: Context, metricType: String) {
        val user = FlipboardManager.instance.user
        // Logged-out users get no action from any metric tap.
        if (user.isNotLoggedIn) {
            return
        }
        when (metricType) {
            "magazineCount" -> {
                // A tap on the metric of the page already shown scrolls that page to the top
                // instead of switching.
                if (!setContentPage(UsageTab.MAGAZINES, false)) {
                    melsaRixController.scrollToTop()
                }
            }
            "packageCount" -> {
                if (!setContentPage(UsageTab.STORYBOARDS, false)) {
                    storyboardsController.scrollToTop()
                }
            }
            "videos" -> {
                val g = user.uid
                if (g != null) {
                    // Nothing opens when the user has no uid.
                    SectionLauncher.fromSectionId("flipboard/list%2Fvideos%2F$g")
                        .launchSection(context, "profile")
                }
            }
            "articles" -> {
                // The tap is logged before the lookup, so it is recorded even when no matching
                // account exists and nothing opens.
                UsageEvent.create(
                    UsageEvent.EventAction.tap_adds,
                    UsageEvent.EventCategory.profile
                ).submit()
                val findAccountByService = FlipboardManager.instance.user.findAccountByService("flipboard")
                if (findAccountByService != null) {
                    val section = Section(findAccountByService)
                    SectionLauncher.fromSection(section).launchSection(context, "profile")
                }
            }
            "favorite" -> {
                // Logged even when uid is null and no likes screen opens.
                UsageEvent.create(
                    UsageEvent.EventAction.tap_likes,
                    UsageEvent.EventCategory.profile
                ).submit()
                val g = user.uid
                if (g != null) {
                    Navigation.openCuratorLikes(context, g, "profile")
                }
            }
        }
    }

    private fun openViewHistory(context: Context, view: View) {
        // The history screen is started first, then the tap is logged with the same nav_from value
        // the activity was given.
        ViewHistoryActivity.start(context, "profile_icon_button")
        val event = UsageEvent.create(
            UsageEvent.EventAction.tap_action,
            UsageEvent.EventCategory.general
        )
        event.set(UsageEvent.CommonEventData.nav_from,
            "profile_icon_button")
        event.submit()
    }

    fun refreshContentPage() {
        // Scrolls whichever page is showing back to the top; no data is reloaded.
        when (contentPage) {
            UsageTab.MAGAZINES -> melsaRixController.scrollToTop()
            UsageTab.STORYBOARDS -> storyboardsController.scrollToTop()
        }
    }

    // Every entry into the tab logs an enter event with navFrom and reloads all profile data;
    // targetSubTabId is not read.
    override fun openSubTab(targetSubTabId: String?, navFrom: String?) {
        val event = UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.profile
        )
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
        refreshProfile()
        // The history tooltip is anchored to the header's history button.
        ViewHistoryHelper.showEduTooltip(headerViewHistoryButton)
    }

    /**
     * Shows the signed-in user's profile afresh (the profile screen outside the bottom
     * navigation), the same way as opening its tab.
     */
    fun showProfile(targetSubTabId: String?, navFrom: String?) {
        openSubTab(targetSubTabId, navFrom)
    }

    override fun close() {}
    // Both subscriptions are created on each attach and passed through bindTo(this) before
    // subscribing.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val loginEvents = LoginManager.eventBus.events()
        observeOnMain(loginEvents)
            .doOnNext {
                // The header is rebound on every login event, whether or not a pending account
                // remains.
                profileHeaderView.bindAccount(context)
                if (!SignInManager.hasPendingAccount()) {
                    // Runs only while the sign-up prompt is shown: it is removed from its parent,
                    // the magazines page is forced and the share button returns.
                    anonymousEduView?.let { view ->
                        (view.parent as ViewGroup).removeView(view)
                        setContentPage(UsageTab.MAGAZINES, true)
                        anonymousEduView = null
                        headerShareProfileButton.visibility = View.VISIBLE
                    }
                }
            }.bindTo(this).subscribe()
        val userEvents = UserSession.events()
        observeOnMain(userEvents)
            .doOnNext { event ->
                when (event) {
                    is BoardRequest -> {
                        // Board and magazine events reload the grid and scroll to the id they
                        // carry; message events reload without scrolling.
                        loadMagazines(event.boardRemoteId)
                    }
                    is MagazineRequest -> {
                        loadMagazines(event.magazineRemoteId)
                    }
                    is MessageRequest -> {
                        loadMagazines(null)
                    }
                    is TitlesChangedRequest -> {
                        // The follow metric is set to the section count minus one; with 5 sections
                        // it shows 4.
                        val i = FlipboardManager.instance.sections.size - 1
                        metricBar.updateMetricCount("follow", i)
                    }
                    is SessionUserService -> {
                        profileHeaderView.bindAccount(context)
                    }
                    is UserScopedConfig -> {
                        // Re-reads the cached like and flip counts so the bar reflects what is now
                        // stored in prefs.
                        metricBar.updateMetricCount("favorite", prefs.getInt("local_like_count", 0))
                        metricBar.updateMetricCount("articles", prefs.getInt("local_flip_count", 0))
                    }
                    else -> {}
                }
            }.bindTo(this).subscribe()
    }
}
