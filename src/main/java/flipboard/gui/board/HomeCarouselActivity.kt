/*
 * Runs the app's home screen and sends first-launch users to the first-launch flow instead.
 * Otherwise it builds a HomeCarouselView and a BottomNavController around one shared
 * HomeCarouselViewModel and shows the controller's root view. The companion's buildIntent turns an
 * Action into intent extras. onCreate copies those extras into the view model once, and
 * onNewIntent reads them again to move the existing controller. onResume posts a chain of startup
 * prompts, where the first condition that holds ends the chain, and the other lifecycle callbacks
 * are passed on to the two presenters.
 */
package flipboard.gui.board

import onboarding.OnboardingManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.ads2.EventTracker
import app.ads2.LocationHelper
import app.ads2.Navigation
import app.ads2.SectionStateStore
import app.ads2.UserCommentSeenStore
import app.ads2.UserCommsManager
import app.consent.ConsentHelper
import app.drawer.TocController
import app.drawer.TocController.TocModel
import app.drawer.TocModelState
import app.feed.text.PermissionUtils
import app.feed.text.UiUtils
import app.di.LocaleOverrideManager
import app.rx.ApiSubscriber
import app.rx.handleEventOnMainThread
import app.settings.SettingsFragment
import app.usage.UsageEvents
import flipboard.abtest.SearchTopicsOverride
import flipboard.activities.FlipboardActivity
import flipboard.activities.ResultHolderViewModel
import flipboard.gui.BottomNavController
import flipboard.gui.HomeCarouselView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionUsageTracker
import flipboard.history.ViewHistoryHelper
import flipboard.model.FeedItem
import flipboard.service.AccountPromptHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPreferences
import flipboard.service.UserSession
import flipboard.util.FlipLog

/**
 * The main home screen of the app.
 */
class HomeCarouselActivity : FlipboardActivity() {
    /**
     * Lazy, so ViewModelProvider is only asked once the activity is created; every access after
     * that returns the same view model.
     */
    private val viewModel: HomeCarouselViewModel by lazy {
        ViewModelProvider(this)[HomeCarouselViewModel::class.java]
    }
    /**
     * Created as a field at construction and later handed to SettingsFragment.shouldShowPushPrompt
     * in onResume.
     */
    private val permissionLauncher = PermissionUtils.registerPermissionLauncher(this)

    /**
     * Both presenters are assigned only in onCreate after the first-launch check, so on that
     * early-finish path they stay unset; onDestroy and onNewIntent check for this.
     */
    private lateinit var homeCarouselPresenter: HomeCarouselView
    private lateinit var bottomNavUiPresenter: BottomNavController
    /**
     * Both flags are cleared in onPause, so the startup prompts in onResume can only run on the
     * first resume after a launch whose nav-from was "startup".
     */
    private var isFromFirstLaunch = false
    private var isStartup = false

    override fun getViewModelForActivity(): HomeCarouselViewModel = viewModel

    /**
     * A null list from the controller is returned as an empty list.
     */
    override fun getCurrentFeedItems(): List<FeedItem> {
        return bottomNavUiPresenter.currentFeedItems ?: emptyList()
    }

    override fun getCurrentPageId(): String {
        return bottomNavUiPresenter.currentPageId
    }

    override fun getCurrentSection(): Section? {
        return bottomNavUiPresenter.currentSection
    }

    /**
     * The result goes first to the carousel view, then to the location helper, which is tagged
     * with the "app_launch" source.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)
        LocationHelper.onLocationPermissionActivityResult(
            this,
            requestCode, resultCode, "app_launch"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isHomeScreen = true
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        isFromFirstLaunch = intent.getBooleanExtra("from_first_launch", false)
        FlipLog.getInternalLog().debug("Is from first launch: $isFromFirstLaunch")
        // True only when the nav-from extra is exactly "startup"; a missing extra becomes
        // "unknown" and leaves this false.
        isStartup = navFrom == "startup"

        // Both branches copy the original extras onto the first-launch intent. finish() and return
        // then skip all presenter setup below.
        if (FlipboardManager.getInstance().isFirstLaunch) {
            if (FlipboardManager.getInstance().isTvDevice) {
                EventTracker.trackNavFrom(this, navFrom, "briefing_plus_unknown")
                startActivity(Navigation.createFirstLaunchIntent(this, navFrom).putExtras(intent))
            } else {
                // Only non-TV devices set this preference flag before the first-launch screen
                // opens.
                SettingsPreferences.getSettingsPreferences().edit()
                    .putBoolean("show_firstlaunch_smartlink_message", true)
                    .apply()
                val firstLaunchIntent = Navigation.createFirstLaunchIntent(this, navFrom)
                firstLaunchIntent.putExtras(intent)
                startActivity(firstLaunchIntent)
            }
            finish()
            return
        }

        // The lambda runs only the first time for this view model, so after recreation the extras
        // are not read again and the stored targets are kept. For example, an intent built from
        // TabAction stores page index 1 here.
        viewModel.initialize { vm ->
            vm.targetPageIndex = UiUtils.consumeIntExtra(
                this.intent,
                "extra_target_page_index",
                0
            )
            vm.targetType = UiUtils.consumeStringExtra(
                this.intent,
                "extra_home_carousel_target"
            )
            vm.targetSectionId = UiUtils.consumeStringExtra(
                this.intent,
                "extra_home_carousel_target_section_id"
            )
        }
        homeCarouselPresenter = HomeCarouselView(
            this,
            viewModel,
            savedInstanceState
        )
        bottomNavUiPresenter = BottomNavController(
            this, viewModel, homeCarouselPresenter,
            intent.getStringExtra("extra_target_sub_tab_id"),
            navFrom
        )
        setContentView(bottomNavUiPresenter.rootView)
        autoRotate = false
        // Back presses go to the bottom nav controller, which can handle them per tab.
        addBackPressedListener { bottomNavUiPresenter.handleBackPressed() }

        // Widget launches are tracked against the cover stories section id.
        if (UiUtils.consumeStringExtra(intent, "launch_from") == "widget") {
            UsageEvents.trackWidgetTap(intent, "auth/flipboard/coverstories", null, null)
        }

        // refresh user information if needed
        val userSession: UserSession = FlipboardManager.getInstance().user
        // The user info is refreshed only when the session says it is due at the current time; no
        // callback is passed.
        if (userSession.shouldRefresh(System.currentTimeMillis())) {
            userSession.fetchUserInfo(null)
        }
        // Open the section passed in extra_section_id_to_open, if any
        UiUtils.consumeStringExtra(intent, "extra_section_id_to_open")
            ?.also { sectionId ->
                SectionLauncher.fromSectionId(sectionId).startSectionActivity(this, navFrom)
            }
    }

    override fun onDestroy() {
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.onDestroy()
        }
        super.onDestroy()
    }

    /**
     * Reads the extras of the new intent, not getIntent(). The page index defaults to 0 and
     * navFrom may be null. Target type and section id are not updated here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val targetPageIndex = UiUtils.consumeIntExtra(intent, "extra_target_page_index", 0)
        val subTabId = UiUtils.consumeStringExtra(intent, "extra_target_sub_tab_id")
        val navFrom = UiUtils.consumeStringExtra(intent, "flipboard_nav_from")
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.navigateToPage(targetPageIndex, subTabId, navFrom)
        }
    }

    override fun onPause() {
        isFromFirstLaunch = false
        isStartup = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        AccountPromptHelper.maybeShowRateDialog()

        // Load any pending user comms
        mainHandler.post {
            if (ConsentHelper.shouldShowGdprPrompt(this)) {
                FlipLog.getInternalLog().d("attempting to show GDPR consent prompt")
            } else if (!isFromFirstLaunch && isStartup) {
                if (OnboardingManager.isPrivacyPolicyChanged(this)) {
                    FlipLog.getInternalLog().d("Showing privacy policy changed dialog")
                } else if (SettingsFragment.shouldShowPushPrompt(this, permissionLauncher)) {
                    FlipLog.getInternalLog().d("Showing push notifications permission dialog")
                } else if (LocaleOverrideManager.isEnglishLocale &&
                    !UserCommentSeenStore.hasSeen("launch_group_magazines")
                ) {
                    UserCommsManager.showLaunchGroupTip(this)
                    FlipLog.getInternalLog().d("Showing Group Magazines EDU")
                } else if (showSearchMoreTopicsHint()) {
                    FlipLog.getInternalLog().d("Showing search more topics hint")
                } else if (LocationHelper.showLocationPromptIfNeeded(this, "app_launch")) {
                    FlipLog.getInternalLog().d("showing local topics prompt")
                } else if (!UserCommentSeenStore.hasSeen("personalize_for_you")) {
                    // This only marks the item as seen without showing anything, so on a later
                    // startup the chain moves on to the view-history branch.
                    UserCommsManager.markShown("personalize_for_you")
                } else if (bottomNavUiPresenter.showEduOnProfileTab(ViewHistoryHelper::tryShowViewHistoryEduOnHome)) {
                    FlipLog.getInternalLog().d("Showing view history EDU")
                }
            }
        }

        // Listen for UserComms
        UserCommsManager.stream.events()
            .handleEventOnMainThread(this).doOnNext { modalId: String ->
                when (modalId) {
                    "follow_tab_tip_id" -> {
                        // Only this modal id is acted on, and the tip is anchored to the bottom
                        // nav's TOC tab view; any other id on the stream is ignored. A new
                        // subscription is made on every resume.
                        UserCommsManager.show(
                            this, "follow_tab_tip_id",
                            bottomNavUiPresenter.tocTabView
                        )
                    }
                }
            }.subscribe(ApiSubscriber())
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Pending login work runs only once the fragments have resumed.
        homeCarouselPresenter.runPendingLoginAction()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The carousel writes its state into the same bundle, which onCreate passes back to its
        // constructor.
        homeCarouselPresenter.onSaveInstanceState(outState)
    }

    /**
     * Returns true whenever the A override is on and the tooltip is unseen, even if
     * showTooltipIfNeeded decides not to show it, and that ends the onResume chain.
     */
    private fun showSearchMoreTopicsHint(): Boolean {
        if (SearchTopicsOverride.isOverrideA && !UserCommentSeenStore.hasSeen(
                "search_more_topics_tooltip"
            )
        ) {
            homeCarouselPresenter.showTooltipIfNeeded()
            return true
        }
        return false
    }

    /**
     * Each subclass maps to extras in buildIntent. SectionAction is open so that
     * AuthCoverStoriesAction can reuse it with a fixed section id.
     */
    sealed class Action {
        open class SectionAction(val sectionId: String) : Action()
        class CreateBoardAction : Action()

        class TabAction(val subTabId: String? = null) : Action()

        class SubTabAction(val subTabId: String? = null) : Action()

        class ContentGuideAction(val contentGuideGroupId: String? = null) : Action()

        class SearchAction : Action()
        class AuthCoverStoriesAction : SectionAction("auth/flipboard/coverstories")
    }

    /**
     * Holds the launch targets across recreation. TocModel is delegated to a TocModelState
     * instance.
     */
    class HomeCarouselViewModel : ResultHolderViewModel(), SectionStateStore, TocModel by TocModelState() {
        var targetType: String? = null
        var targetSectionId: String? = null
        /** The carousel's page kind and section as last shown; they start as the intent's target. */
        var activeSectionType: String? by this::targetType
        /**
         * This delegates to targetSectionId just as activeSectionType delegates to targetType, so
         * writing either property changes the other.
         */
        var activeSectionId: String? by this::targetSectionId
        var targetPageIndex: Int = 0
        private var isInitialized = false

        // Stores viewed pages in the carousel
        override val sectionViews: MutableMap<Section, SectionUsageTracker> = LinkedHashMap()

        override val currentSectionId: String = "home_carousel"
        override var isStateReady: Boolean = false
        override var sectionFlags: MutableMap<Section, Boolean> = LinkedHashMap()
        override var sectionTitles: MutableMap<Section, String> = LinkedHashMap()
        var isTabOffsetInitialized: Boolean = false

        /**
         * The flag is stored in isStateReady.
         */
        override fun setFlagged(flagged: Boolean) {
            isStateReady = flagged
        }

        /**
         * Guarded by isInitialized, so repeated calls on the same view model do nothing.
         */
        fun initialize(initialization: (HomeCarouselViewModel) -> Unit) {
            if (!isInitialized) {
                isInitialized = true
                initialization(this)
            }
        }
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, navFrom: String, action: Action? = null): Intent {
            return buildIntent(context, navFrom, action)
        }

        /**
         * Same as createIntent, but the action argument must be passed.
         */
        @JvmStatic
        fun createIntentWithAction(
            context: Context,
            navFrom: String,
            action: Action?
        ): Intent {
            return buildIntent(context, navFrom, action)
        }

        fun buildIntent(
            context: Context, navFrom: String,
            action: Action? = null,
            sectionIdToOpen: String? = null
        ): Intent {
            val intent = Intent(context, HomeCarouselActivity::class.java).apply {
                putExtra("flipboard_nav_from", navFrom)
                // CLEAR_TOP is set so that activities above an existing home screen in the task
                // are cleared.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // CreateBoardAction maps to "create_board". Any SectionAction, including
            // AuthCoverStoriesAction, maps to "section" and also writes its section id. Every
            // other action yields null, which is still written as an extra.
            val target: String? = when (action) {
                is Action.CreateBoardAction -> "create_board"

                is Action.SectionAction -> {
                    intent.putExtra("extra_home_carousel_target_section_id", action.sectionId)
                    "section"
                }

                else -> null
            }
            intent.putExtra("extra_home_carousel_target", target)
            val targetPageIndex: Int
            // The page index follows the action: TabAction gives 1, ContentGuideAction 2,
            // SubTabAction 3, SearchAction 4, and anything else 0. For example,
            // AuthCoverStoriesAction yields target "section", section id
            // "auth/flipboard/coverstories" and page index 0.
            when (action) {
                is Action.TabAction -> {
                    intent.putExtra("extra_target_sub_tab_id", action.subTabId)
                    targetPageIndex = 1
                }

                is Action.SubTabAction -> {
                    intent.putExtra("extra_target_sub_tab_id", action.subTabId)
                    targetPageIndex = 3
                }

                is Action.SearchAction -> {
                    targetPageIndex = 4
                }

                is Action.ContentGuideAction -> {
                    intent.putExtra("extra_target_sub_tab_id", action.contentGuideGroupId)
                    targetPageIndex = 2
                }

                else -> {
                    targetPageIndex = 0
                }
            }
            intent.putExtra("extra_target_page_index", targetPageIndex)
            // Added only when non-null; onCreate opens this section once the home screen is built.
            sectionIdToOpen?.let { intent.putExtra("extra_section_id_to_open", sectionIdToOpen) }
            return intent
        }
    }
}
