/*
 * Shows the home carousel: a ViewPager of boards filled by BoardCarouselAdapter, with a sliding
 * title strip, a header whose drawing order swaps with the pager's, and an edit-home button.
 * loadSections loads boards from CacheManager on a background thread, applies them on the main
 * thread and picks the page to show. Each cache-update event runs loadSections again and then
 * handles any board that createBoard has just added. onSaveInstanceState writes the selected
 * section id, a timestamp and sometimes one presenter bundle, and init restores them only if they
 * are younger than the configured restore age. openSubTab and close toggle analytics tracking and
 * the adapter's visible-to-user flag as a pair.
 */
package flipboard.gui

import app.feed.text.UiUtils
import flipboard.activities.LoginResult
import app.settings.FeatureSettingsFragment
import customfeed.CustomFeedPresenter
import app.rx.ActivityEvents
import app.math.RxUtils
import app.rx.LifecycleBinder
import app.rx.SimpleObserver
import io.reactivex.rxjava3.core.Observable
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.usage.UsageEvents
import app.ads2.AccountState
import app.ads2.UserCommentSeenStore
import app.ads2.BoardUsageEvents
import app.ads2.TooltipHelper
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.board.BoardCarouselAdapter
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.FavoritesReorderSheet
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.ItemActionSheet
import flipboard.io.CacheManager
import flipboard.model.TopicInfo
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateError
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import ads.reporting.FavoritesFullDialog
import ads.reporting.inviteContributors
import dialog.ActionSheetBuilder
import dialog.LoadingDialog
import flipboard.util.TimeUtils

/**
 * The page listener and the first-selection post both capture the model, so the model stays
 * referenced for as long as this view lives.
 */
class HomeCarouselView(
    activity: FlipboardActivity,
    model: HomeCarouselActivity.HomeCarouselViewModel,
    savedInstanceState: Bundle?
) : SubTabHost {

    /**
     * Holds a board that createBoard has added until the next cache-update load. canPersonalize
     * comes from info.isTopic() and decides whether the customize presenter opens after the
     * animation.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    private val activity = activity

    /**
     * The layout is inflated with no parent, so no container's layout params apply to its root.
     * The lint warning for this is suppressed.
     */
    @SuppressLint("InflateParams")
    private val inflatedView: View = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)

    private val carouselAdapter: BoardCarouselAdapter
    /**
     * Each !! makes construction fail at once if the layout lacks that id.
     */
    private val viewPager: HomeCarouselViewPager = inflatedView.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)!!
    private val headerWrapper: View = inflatedView.findViewById<View>(R.id.home_carousel_header_wrapper)!!
    private val titleSlider: SlidingTitleLayout = inflatedView.findViewById<SlidingTitleLayout>(R.id.home_carousel_title_slider)!!
    private val editHomeButton: View = inflatedView.findViewById<View>(R.id.home_carousel_header_edit_home)!!

    private val mainView = inflatedView

    override val view: View get() = mainView

    /**
     * Becomes true after the first loadSections result. Until then, page selections don't write to
     * the model, and showTooltipIfNeeded only sets tooltipPending.
     */
    private var isFocusable = false
    /**
     * Makes openSubTab and close idempotent: a repeated call without the opposite call in between
     * does nothing.
     */
    private var isTracking = false
    private var tooltipPending = false

    private var pendingSection: NewlyAddedSection? = null
    /**
     * Set on every pause of the activity and cleared on the next resume, after the current
     * presenter has been refreshed.
     */
    private var hasPendingBoardSwitch = false
    /**
     * Work to run after login. runPendingLoginAction runs it and clears it, and onLoginResult
     * clears it only when login fails.
     */
    private var pendingLoginAction: (() -> Unit)? = null

    init {
        var restoredSavedSectionId: String? = null
        var savedSectionPresenter: Pair<Int, Bundle>? = null

        // Restore state unless it's too outdated
        if (savedInstanceState != null) {
            // The timestamp comes from elapsedRealtime in onSaveInstanceState, so both sides use
            // the same clock. For example, with a 300-second limit, state saved 200 s ago gives
            // 200000 < 300000 and is restored, while state saved 400 s ago is dropped.
            val timeMillis = savedInstanceState.getLong(SAVED_SECTION_ID_TIMESTAMP)
            if (SystemClock.elapsedRealtime() - timeMillis < TimeUtils.secondsToMillis(ConfigManager.getConfig().maxStateRestoreAgeSeconds)) {
                restoredSavedSectionId = savedInstanceState.getString(SAVED_SECTION_ID)
                val bundle = savedInstanceState.getBundle("section_presenter")
                if (bundle != null) {
                    // The presenter bundle is restored only together with its page index, because
                    // onSaveInstanceState writes the two as a pair.
                    savedSectionPresenter = savedInstanceState.getInt("section_presenter_page") to bundle
                }
            }
        }

        // Tracks whether the header is currently drawn above the pager.
        var headerOnTop = true
        // The last lambda swaps drawing order. If the pager reports it is not on top while the
        // header is not on top, the header is brought forward; in the reverse case the pager is.
        // The other two combinations do nothing, so bringToFront runs only when the order actually
        // changes.
        carouselAdapter = BoardCarouselAdapter(activity, model, viewPager, titleSlider, ::onScrollPositionChanged, { createBoard(it) }) { pagerOnTop ->
            if (!pagerOnTop && !headerOnTop) {
                headerWrapper.bringToFront()
                headerOnTop = true
            } else if (pagerOnTop && headerOnTop) {
                viewPager.bringToFront()
                headerOnTop = false
            }
        }
        // The restored presenter state is handed over before the adapter is attached to the pager.
        carouselAdapter.setRestoredPresenterState(savedSectionPresenter)
        viewPager.setAdapter(carouselAdapter)

        viewPager.setPageMargin(activity.resources.getDimensionPixelOffset(R.dimen.item_space))
        val value = UiUtils.resolveThemeColor(activity, R.attr.backgroundDefault)
        // The gap between pages is filled with the theme's default background colour.
        viewPager.setPageMarginDrawable(ColorDrawable(value))
        editHomeButton.setOnClickListener(::onEditHomeClicked)
        // Posted, so it runs on a later main-thread pass, after init has finished and the page
        // listener below is registered.
        inflatedView.post { handleInitialSelection(model, restoredSavedSectionId) }
        ItemActionSheet.subscribeToItemEvents(activity, inflatedView)

        // Start a load when the cache is updated.
        LifecycleBinder.bind(CacheManager.events.observe(), activity).subscribe { event ->
            if (event is CacheManager.Event.Updated) {
                // Reloads with a null id, so the selection falls back to the create-board position
                // or the previous board. Then it animates to a newly created board and shows the
                // tooltip if an earlier call deferred it.
                loadSections(null) {
                    handlePendingSection()
                    if (tooltipPending) {
                        showTooltipIfNeeded()
                    }
                }
            }
        }

        val curTime = SystemClock.elapsedRealtime()
        val timeDiff = curTime - lastRefreshTime
        // lastRefreshTime lives in the companion, so the refresh runs at most once per 15 minutes
        // across all instances in the process, and only once the user has loaded. For example, a
        // refresh at T followed by a new view at T+10 min gives 600000 ≤ 900000, so no refresh
        // happens.
        if (timeDiff > 15 * DateUtils.MINUTE_IN_MILLIS
                && FlipboardManager.getInstance().user.isLoaded()) {
            CacheManager.boards.refresh()
            lastRefreshTime = curTime
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            // Starts at 0, matching the pager's default item.
            private var lastActivePage = 0

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Re-selecting the same page returns early. Otherwise the old presenter is
                // deactivated, and the new one is activated only if the activity is in the
                // foreground.
                when (lastActivePage) {
                    position -> return
                    else -> {
                        carouselAdapter.getPresenter(lastActivePage)?.setActive(false, false)
                        carouselAdapter.getPresenter(position)?.setActive(activity.isForeground(), false)

                        lastActivePage = position
                        if (position == carouselAdapter.createBoardPosition()) {
                            carouselAdapter.createBoardPage()?.trackEnterUsage()
                        }
                        // Selections made before the first load, such as the create-board jump in
                        // handleInitialSelection, leave the model unchanged.
                        if (isFocusable) {
                            when (position) {
                                carouselAdapter.createBoardPosition() -> {
                                    model.activeSectionType = "create_board"
                                    model.activeSectionId = null
                                }
                                else -> {
                                    model.activeSectionType = "section"
                                    // Page 0 stores a null id instead of its section's remote id.
                                    model.activeSectionId = if (position == 0) null else carouselAdapter.getSectionAt(position)?.remoteId
                                }
                            }
                        }
                        TooltipHelper.onCarouselPageSelected(activity, titleSlider.currentSelected)
                    }
                }
            }
        })

        // Keeps only events for this activity. The work happens in doOnNext, so the bound
        // subscription below needs no observer.
        val activityEvents = ActivityEvents.events().filter { it.activity === activity }
                .doOnNext {
                    when (it) {
                        is ActivityEvents.Event.Resumed -> {
                            carouselAdapter.onActivityResumed()
                            // Refreshes only after a pause and resume; a resume with no pause
                            // before it does nothing extra.
                            if (hasPendingBoardSwitch) {
                                carouselAdapter.getPresenter(carouselAdapter.currentPosition())?.refresh()
                                hasPendingBoardSwitch = false
                            }
                        }
                        is ActivityEvents.Event.Paused -> {
                            hasPendingBoardSwitch = true
                        }
                    }
                }

        LifecycleBinder.bind(activityEvents, activity).subscribe()
    }

    /**
     * Picks the start page from the model. "section" loads with the stored id, "create_board"
     * jumps to that page and loads with no id, and anything else uses the restored id. For
     * example, if the type is unset and nothing was restored, it loads
     * "auth/flipboard/coverstories".
     */
    private fun handleInitialSelection(model: HomeCarouselActivity.HomeCarouselViewModel, restoredSavedSectionId: String?) {
        val activeSectionType = model.activeSectionType
        val selectedSectionId: String?
        if (activeSectionType == "section") {
            selectedSectionId = model.activeSectionId
        } else if (activeSectionType == "create_board") {
            viewPager.setCurrentItem(carouselAdapter.createBoardPosition(), false)
            selectedSectionId = null
        } else {
            selectedSectionId = restoredSavedSectionId ?: "auth/flipboard/coverstories"
        }
        loadSections(selectedSectionId)
    }

    /**
     * Anonymous users get a sign-up prompt, custom board info opens a custom feed or magazine
     * creation, a topic creates a board through the API, and other info wraps the existing board.
     * Each of the last two paths ends by adding the board to the cache.
     */
    private fun createBoard(info: TopicInfo) {
        if (AccountState.isAnonymous()) {
            UsageEvents.trackHint(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val dialog = EduSheetDialog.create(activity,
                R.string.create_account_prompt_title,
                R.string.create_account_prompt_smart_magazines)
            // Continue goes to showLoginForBoard, which stores a retry of this call.
            dialog.setPrimaryActionRes(R.string.continue_button) { showLoginForBoard(info) }
            dialog.setSecondaryActionRes(R.string.not_now_button)
            dialog.showIfNotFinishing()
            return
        }
        if (info is BoardsRecyclerView.CustomBoardInfo) {

            if (FeatureSettingsFragment.isCustomFeedsEnabled) {
                CustomFeedPresenter.start(activity, "home_carousel")
            } else {
                // Request code 1338 is the one onActivityResult handles.
                CreateCustomMagazineActivity.launch(
                        activity,
                        CreateCustomMagazineActivity.MagazineType.Board,
                        true,
                        "home_carousel",
                        1338,
                        rootTopicId = info.remoteid)
            }
            return
        }
        // The dialog is dismissed in doAfterTerminate, so it closes on both success and error.
        val loading = LoadingDialog().apply {
            setMessage(R.string.loading)
            show(this@HomeCarouselView.activity, "creating_board")
        }

        val fetchBoard: Observable<Section>
        if (info.isTopic()) {
            val topicInfo = info
            // Creates a server-side board whose only topic is this one. The first result becomes
            // the Section, which gets the topic as its root so the topic can be followed below. An
            // empty results list makes first() throw, and the error reaches doOnError.
            fetchBoard = FlipboardManager.getInstance().contentService.api
                    .createBoardWithTopic(topicInfo.title, topicInfo.remoteid, listOf(topicInfo.remoteid))
                    .map { response -> Section(response.results.first()) }
                    .doOnNext { section -> section.tocSection.rootTopic = topicInfo }
                    .doOnError { it.printStackTrace() }
        } else {
            // Wraps an existing remote id, with no network call.
            fetchBoard = Observable.just(Section(info.remoteid, "board",
                    info.title, info.service, null, false))
        }

        // For each board, logs a successful exit event, follows its root topic if the user has it
        // and doesn't follow it yet, and adds the board to the cache. pendingSection is set only
        // once addBoard emits.
        val sectionObservable = RxUtils.subscribeInBackground(fetchBoard)
                .flatMap { section ->
                    BoardUsageEvents.create(UsageEvent.EventAction.exit)
                            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                            .set(UsageEvent.CommonEventData.success, 1)
                            .submit()

                    // Follow the board's root topic if it isn't followed yet.
                    section.tocSection.rootTopic?.let { rootTopic ->
                        FlipboardManager.getInstance().user
                                .findSection(rootTopic.remoteid)
                                ?.takeIf { !it.isFollowed() }
                                ?.let { FlipboardManager.getInstance().user.followSection(it, true, true, "find_your_passion", null, null, null, null) }
                    }

                    CacheManager.addBoard(section, "board_creation")
                            .doOnNext { pendingSection = NewlyAddedSection(section.remoteId, info.isTopic()) }
                            .doOnError { it.printStackTrace() }
                }

        // An InvalidStateError shows the favorites-full dialog, whose callback calls createBoard
        // again with the same info. Any other error shows a generic failure sheet.
        RxUtils.observeOnMainThread(sectionObservable)
                .doAfterTerminate { dismissProgress(loading) }
                .doOnError { e ->
                    if (e is InvalidStateError) {
                        FavoritesFullDialog.show(activity, info.title) {
                            createBoard(info)
                        }
                        return@doOnError
                    }

                    ActionSheetBuilder().apply {
                        setTitle(R.string.compose_upload_failed_title)
                        setMessage(R.string.please_try_again_later)
                        show(this@HomeCarouselView.activity, "error_creating_board")
                    }
                    e.printStackTrace()
                }
                .subscribe(SimpleObserver())
    }

    private fun showLoginForBoard(info: TopicInfo) {
        UsageEvents.trackHintTap(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
        pendingLoginAction = { createBoardAfterLogin(info) }
        // The retry is stored before login starts, and onLoginResult keeps it only if login
        // succeeds.
        AccountLoginActivity.startLogin(activity, "boards", isLoginOnly = false, requestCode = 1337, onResult = ::onLoginResult)
    }

    private fun onLoginResult(loginResult: LoginResult) {
        if (!loginResult.isSuccess) {
            pendingLoginAction = null
        }
    }

    private fun createBoardAfterLogin(info: TopicInfo) {
        createBoard(info)
    }

    private fun dismissProgress(loading: LoadingDialog) {
        loading.dismiss()
    }

    /**
     * RxUtils.clamp keeps the value within 0 to 0.8, so the alpha runs from 1 down to 0.2. For
     * example, 0.5 gives alpha 0.5 and the button stays visible, while 0.8 or more gives alpha 0.2
     * and the button turns invisible.
     */
    private fun onScrollPositionChanged(scrollPosition: Float) {
        // Fade the edit button while scrolling and hide it past this point.
        val fade = 0.8f
        editHomeButton.alpha = 1 - RxUtils.clamp(scrollPosition, 0f, fade)
        editHomeButton.visibility = if (scrollPosition >= fade) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Reads the current page and section before setSections, because positions can shift once the
     * list is replaced. An explicit id wins, then staying on the create-board page, then finding
     * the previous board by id. onLoaded runs after the page is chosen, so its callbacks see the
     * new list.
     */
    private fun loadSections(sectionId: String?, onLoaded: (() -> Unit)? = null) {
        RxUtils.observeOnMainThread(RxUtils.subscribeInBackground(CacheManager.loadBoards()))
                .doOnNext { (items) ->
                    val atRootBoard = carouselAdapter.currentPosition() == carouselAdapter.createBoardPosition()
                    val previousBoard = carouselAdapter.getSection(carouselAdapter.currentPosition())
                    carouselAdapter.setSections(items)
                    isFocusable = true

                    when {
                        sectionId != null -> {
                            // A position of -2 is skipped, leaving the current page as it is.
                            carouselAdapter.getPosition(sectionId)
                                    .takeIf { it != -2 }
                                    ?.let { viewPager.setCurrentItem(it, false) }
                        }
                        atRootBoard -> {
                            viewPager.setCurrentItem(carouselAdapter.createBoardPosition(), false)
                        }
                        previousBoard != null -> {
                            val previousBoardId = previousBoard.remoteId
                            // The previous board's position is used only if it falls within 0 to
                            // items.size - 1.
                            carouselAdapter.getPosition(previousBoardId, false)
                                    .takeIf { it >= 0 && it < items.size }
                                    ?.let { viewPager.setCurrentItem(it, false) }
                        }
                    }
                    onLoaded?.invoke()
                }
                .doOnError { it.printStackTrace() }
                .subscribe(SimpleObserver())
    }

    private fun handlePendingSection() {
        val pending = pendingSection ?: return
        val remoteId = pending.remoteId
        val wasPersonalized = pending.canPersonalize
        // Cleared before the animation starts, so a later load doesn't handle the same board
        // again.
        pendingSection = null
        // Jumps to the create-board page first, then animates to the new board. When the animation
        // completes, topic boards are marked as pending personalization and the customize
        // presenter opens; other boards are fetched only if they need an update.
        viewPager.setCurrentItem(carouselAdapter.createBoardPosition(), false)
        viewPager.animateToItem(carouselAdapter.getPosition(remoteId), 1500) {
            val section = carouselAdapter.getSection(viewPager.currentItem)
            when {
                wasPersonalized && section != null -> {
                    section.setPersonalizationPending(true)
                    BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.cover, "find_your_passion")
                }
                section != null && section.needsUpdate() -> {
                    RxUtils.subscribeInBackground(FlipboardManager.getInstance().contentService.fetchSection(section)).subscribe(SimpleObserver())
                }
            }
        }
    }

    /**
     * Only marks the tooltip as seen. It runs as the tooltip's callback.
     */
    private fun showSearchMoreTooltip() {
        UserCommentSeenStore.setHasSeen("search_more_topics_tooltip", true)
    }

    private fun onEditHomeClicked(view: View) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "edit_home")
                .submit()
        FavoritesReorderSheet(activity, UsageEvent.MethodEventData.home_carousel).show()
    }

    fun getAdapter() = carouselAdapter

    /**
     * A mutable copy of the current feed items, or null when the adapter has none.
     */
    val feedItems: MutableList<FeedItem>? get() = carouselAdapter.getCurrentFeedItems()?.toMutableList()

    /**
     * Falls back to "home_carousel" when no section sits at the current page.
     */
    val currentSectionId: String get() = carouselAdapter.getSectionAt(viewPager.currentItem)?.remoteId ?: "home_carousel"

    val currentSection: Section? get() = carouselAdapter.getSectionAt(viewPager.currentItem)

    /**
     * Back first returns the current presenter to its first page, then goes to page 0. It returns
     * false only if both are already true, leaving the back press to the caller.
     */
    fun onBackPressed(): Boolean {
        carouselAdapter.getPresenter(carouselAdapter.currentPosition())?.takeIf { !it.isAtFirstPage() }?.let {
            it.goToFirstPage()
            return true
        }
        if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
            return true
        }
        return false
    }

    /**
     * Handles the magazine-creation result. A missing magazine_id throws. add_to_home animates to
     * the new board, and a group magazine found in the user's magazines opens the
     * invite-contributors flow.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1338) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val remoteId = requireNotNull(data.getStringExtra("magazine_id"))
                val addToHome = data.getBooleanExtra("add_to_home", false)
                val wasGroup = data.getBooleanExtra("magazine_was_group", false)
                if (addToHome) {
                    viewPager.setCurrentItem(carouselAdapter.createBoardPosition(), false)
                    viewPager.animateToItem(carouselAdapter.getPosition(remoteId), 1500)
                }
                if (wasGroup) {
                    val magazine = FlipboardManager.getInstance().user.magazines.find { it.remoteid == remoteId }
                    magazine?.let { inviteContributors(it, activity, null, "magazine_create") }
                }
            }
        }
    }

    /**
     * Runs the stored action at most once, because it is cleared right after.
     */
    fun runPendingLoginAction() {
        pendingLoginAction?.invoke()
        pendingLoginAction = null
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putString(SAVED_SECTION_ID, currentSection?.remoteId)
        // Stamped with elapsedRealtime to match the age check in init.
        outState.putLong(SAVED_SECTION_ID_TIMESTAMP, SystemClock.elapsedRealtime())
        // Save current section presenter state.
        val selectedIndex = carouselAdapter.currentPosition()
        val currentSectionPresenter = carouselAdapter.getPresenter(selectedIndex)
        // The presenter bundle and its page are saved only when the presenter isn't at its first
        // page.
        if (currentSectionPresenter != null && !currentSectionPresenter.isAtFirstPage()) {
            outState.putBundle("section_presenter", currentSectionPresenter.saveState())
            outState.putInt("section_presenter_page", selectedIndex)
        }
    }

    fun showTooltipIfNeeded() {
        // Before the first load, the tooltip is only deferred; the cache-update handler shows it
        // later.
        if (!isFocusable) {
            tooltipPending = true
            return
        }
        tooltipPending = false
        // The tooltip appears only when there are no boards, anchored to the title at the
        // create-board position.
        if (CacheManager.boards.count() == 0) {
            TooltipHelper.showTooltip(activity, "search_more_topics_tooltip", titleSlider.getTitleView(carouselAdapter.createBoardPosition())) {
                showSearchMoreTooltip()
            }
        }
    }

    /**
     * targetSubTabId is ignored. Only the first call after a close logs the enter event, with
     * navFrom as its source.
     */
    override fun openSubTab(targetSubTabId: String?, navFrom: String?) {
        when {
            !isTracking -> {
                isTracking = true
                val bundle = Bundle().apply {
                    putString("source", navFrom)
                }
                FlipboardManager.getInstance().analytics.logEvent("home_carousel_enter", bundle)
                carouselAdapter.setVisibleToUser(true)
            }
        }
    }

    override fun close() {
        when {
            isTracking -> {
                isTracking = false
                carouselAdapter.setVisibleToUser(false)
            }
        }
    }

    companion object {
        private const val SAVED_SECTION_ID = "saved_section_id"
        private const val SAVED_SECTION_ID_TIMESTAMP = "saved_section_id_timestamp"
        /**
         * Shared by all instances, and read and written only in init's refresh check.
         */
        private var lastRefreshTime: Long = 0
    }
}
