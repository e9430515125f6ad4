/*
 * Builds one vertically scrolling section feed page and keeps it in step with the section's fetch
 * events and the ad manager. It assembles the views: an optional action bar, a swipe-refresh list,
 * an empty-state view, and a letterboxing frame on large screens. onCreate wires the flow: section
 * events go through handleSectionEvent into the adapter, and downward scrolls advance
 * lastVisiblePosition and pageItemCount. fetchAds and the ad manager read those two counters to
 * request and place ads, and a fresh (non-load-more) fetch resets both. The ad manager reaches
 * back into the page through small function objects built with `this`, which read the adapter's
 * items at call time.
 */
package app.feed.packages

import ads.AdConfig
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import composer.FlipComposeActivity
import flipboard.abtest.Experiments
import consent.ConsentManager
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.gui.ContextMenuPopup as ActionMenu
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.HeaderSpaceDecoration
import flipboard.gui.NoContentView
import flipboard.gui.board.PersonalizeBoardSheet
import flipboard.gui.section.FlipContent
import flipboard.gui.section.SectionActionContext
import flipboard.gui.section.SectionUsageTracker as SectionViewTracker
import flipboard.gui.section.ShareContent
import flipboard.gui.section.SimilarArticleHandler
import flipboard.gui.section.SubsectionsSheet
import flipboard.gui.section.flipIntoMagazine
import flipboard.gui.section.openItem
import flipboard.gui.section.removeSelfAsContributor
import flipboard.gui.section.share
import flipboard.gui.viewHolders
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdManager2 as AdManager
import flipboard.service.AdManager as AdService
import flipboard.service.AppManager
import flipboard.service.SectionUserScope as FollowingChangedEvent
import flipboard.service.PrefetchItems
import flipboard.service.Section
import flipboard.service.SectionErrorHandler
import flipboard.service.User
import flipboard.service.UserSession
import flipboard.service.refreshSection
import flipboard.space.SectionFragment
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.SocialActions
import ads.reporting.BrandSafetyTargetingKeys as BrandSafetyKeys
import page.FeedPage
import page.PersonalizeFeedback
import page.editMagazine
import ads.reporting.inviteContributors
import app.rx.SimpleObserver
import app.rx.bindTo
import theme.attr
import app.rx.ActivityEvents
import tools.observeOnMainThread
import tools.pxToDp
import tools.screenHeight
import tools.screenWidth
import tools.subscribeInBackground
import app.ads2.ActionHandler as SectionActionsHelper
import ui.SectionPagerModel
import app.ads2.findActivity
import app.ads2.openMainActivity
import app.ads2.reportError
import app.ads2.UiHelper.showSnackbar
import usage.createTapEvent
import usage.submitAdPlacementEvent
import java.util.TreeMap

/**
 * headerHeight reserves space above the first item and shifts the pull-to-refresh spinner.
 * isInHomeCarousel removes the action bar and changes the viewport height and top margin.
 * parentSection and subsections decide what the title tap and the personalize button act on. The
 * override methods at the bottom satisfy SectionFeedPresenter by delegating to the internal
 * helpers.
 */
class SectionPage(
    internal val activity: BaseActivity,
    model: SectionPagerModel,
    section: Section,
    navFrom: String,
    private val showReadMoreOnFlipboardButton: Boolean,
    private val isInHomeCarousel: Boolean,
    private val headerHeight: Int = 0,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
    internal val parentSection: Section? = null,
    private val subsections: List<ValidSectionLink>? = null,
    subsectionsBarState: SectionFragment.SubsectionsBarState? = null,
    navFromSection: Section? = null,
    navFromItem: FeedItem? = null,
    hideActionBar: Boolean = false
) : FeedPage(section, model, navFrom), SectionFeedPresenter {

    companion object {
        /**
         * Shared logger for position save/restore and ad placement messages; each Log.d call
         * builds its tag from Logger.tag(), adding the logger's name unless it is the main logger.
         */
        internal val log = Logger.create("curated package")
    }

    /**
     * Set by fetchAds when the consent status is still pending; the consent subscription in
     * onCreate clears it and retries fetchAds once consent is ready.
     */
    internal var waitingForConsent = false

    /**
     * The placed-ads getter and place function wrap this page, so the manager sees the adapter's
     * current list through placedAds and placeAd rather than a copy held here.
     */
    internal val adManager = AdManager(
        activity,
        false,
        adConfig = AdConfig(),
        placedAdsGetter = PlacedAdsGetter(this),
        placeAdFunction = PlaceAdFunction(this)
    )
    /**
     * Read once from the section at construction and handed to the adapter.
     */
    private val feedConfig = section.nglFeedConfig()
    private val adViewFactory = AdViewFactory(activity, adManager)
    /**
     * Screen width in pixels, passed to the adapter as its item spacing.
     */
    private val itemSpacing = screenWidth()
    /**
     * Height left for feed items once the bars above and below are removed. With a 2000px screen,
     * a 150px carousel title bar, a 100px header and a 160px bottom nav, the carousel case gives
     * 1590. With a 140px package action bar and the same header, the non-carousel case gives 1760.
     */
    private val viewportHeight: Int =
        if (isInHomeCarousel) {
            screenHeight(activity) -
                    activity.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height) -
                    headerHeight -
                    activity.resources.getDimensionPixelSize(R.dimen.bottom_nav_height)
        } else {
            screenHeight(activity) -
                    activity.resources.getDimensionPixelSize(R.dimen.package_action_bar_height) -
                    headerHeight
        }
    /**
     * A single vertical, non-reversed manager, shared through feedLayoutManager() by the recycler
     * view, the adapter, the snap helper and every position lookup.
     */
    override val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
    /**
     * View tracker handed to the adapter through feedViewTracker().
     */
    private val sectionViewState = SectionViewTracker(true, isInHomeCarousel, parentSection, navFromSection, navFromItem)

    /**
     * Supplies the recycler view, the swipe-refresh layout, the floating-view coordinator and the
     * header-visibility callback; onCreate calls initialize() on it before adding listeners.
     */
    private val recyclerWrapper = ActivePageRecyclerViewWrapper(activity)
    @SuppressLint("InflateParams")
    internal val actionBar = if (isInHomeCarousel || hideActionBar) null else PackageActionBar(activity).apply {
        backButton.setOnClickListener {
            // A page reached from a push notification opens the main screen instead of only
            // finishing its activity.
            if (model.navFrom() == "push_notification") {
                openFlipboard(this)
            } else {
                findActivity(this).finish()
            }
        }
        flipboardButton.setOnClickListener { openFlipboard(this) }
        // With a parent section, the subsection sheet gets the parent, the sibling subsections and
        // the selection callback; otherwise it only gets this section.
        sectionTitleView.setOnClickListener {
            if (this@SectionPage.parentSection != null) {
                SubsectionsSheet(
                    findActivity(this),
                    section,
                    this@SectionPage.parentSection,
                    this@SectionPage.subsections,
                    onUserSelectedSubsection
                ).show()
            } else {
                SubsectionsSheet(findActivity(this), section).show()
            }
        }
        shareButton.setOnClickListener { navigationHelper.shareSection("layout_nav_bar") }
        flipButton.setOnClickListener { navigationHelper.flipSection("layout_nav_bar") }
        // The tap usage event is submitted before the compose activity is started.
        flipComposeButton.setOnClickListener {
            createTapEvent(section, null, "flip_compose").submit()
            val intent = FlipComposeActivity.createIntent(context, section, "layout_nav_bar")
            context.startActivity(intent)
        }
        personalizeButton.setOnClickListener {
            // On a subsection page, personalization applies to the parent board; the feedback
            // callback receives whether anything changed.
            val targetSection = this@SectionPage.parentSection ?: section
            PersonalizeBoardSheet.show(
                findActivity(this),
                targetSection,
                UsageEvent.MethodEventData.personalize,
                "layout_nav_bar"
            ) { changed ->
                PersonalizeFeedback.onPersonalized(findActivity(this), targetSection, "layout_nav_bar", changed)
            }
        }
        setNavFrom("layout")
        // Called after the listeners are set, with the same arguments that handleSectionEvent
        // passes again on each MetadataChanged event.
        setSection(section, this@SectionPage.parentSection, this@SectionPage.subsections, showReadMoreOnFlipboardButton)
        // The menu is rebuilt on every tap, so its items follow the section's state at that moment
        // (ownership, blocked, contributor).
        overflowButton.setOnClickListener { showOverflowMenu(this, section, it) }
    }
    /** The flipping layout's empty state ("Nothing to show yet."), in place of a feed that has no items. */
    private val noContentView = (View.inflate(activity, R.layout.no_content, null) as NoContentView).also {
        it.section = section
        it.visibility = View.GONE
    }
    /**
     * Stacks the optional bar, the recycler wrapper and the empty-state view; the last two both
     * fill the parent, and showNoContent keeps exactly one of them visible.
     */
    private val contentLayout = LinearLayout(activity).apply {
        setBackgroundColor(context.attr(R.attr.backgroundDefault))
        orientation = LinearLayout.VERTICAL
        actionBar?.let { bar ->
            addView(
                bar,
                ViewGroup.LayoutParams.MATCH_PARENT,
                context.resources.getDimensionPixelSize(R.dimen.package_action_bar_height)
            )
            // fade the section title out over the first 50px of header offset
            recyclerWrapper.setOnHeaderViewVisibilityChange { newHeaderVisibility ->
                val offset = newHeaderVisibility.toFloat()
                // Worked values: an offset of 20 gives alpha (50-20)/50 = 0.6, and 0 gives full
                // opacity. Past 50 the title becomes INVISIBLE, not GONE, so the bar's layout does
                // not shift.
                if (offset <= 50f) {
                    val sectionTitleView = bar.sectionTitleView
                    sectionTitleView.alpha = (50f - offset) / 50f
                    sectionTitleView.visibility = View.VISIBLE
                } else {
                    val sectionTitleView = bar.sectionTitleView
                    sectionTitleView.alpha = 0f
                    sectionTitleView.visibility = View.INVISIBLE
                }
            }
        }
        addView(
            recyclerWrapper,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                // In the carousel, the list starts below the carousel title bar, the same height
                // subtracted in viewportHeight.
                topMargin = if (isInHomeCarousel) context.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height) else 0
            }
        )
        addView(noContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    /**
     * On large screens the content is centered at the package's maximum width over a letterbox
     * background; elsewhere the content layout is the root. contentView() returns this view.
     */
    private val rootView: View = when {
        AppManager.instance().isLargeScreen() -> FrameLayout(activity).apply {
            setBackgroundColor(context.attr(R.attr.packageLetterboxBackground))
            addView(
                contentLayout,
                FrameLayout.LayoutParams(
                    context.resources.getDimensionPixelSize(R.dimen.package_max_width),
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }
        else -> contentLayout
    }

    /**
     * Stays false until the first Started event. Before that, ItemAdded only shows the refresh
     * spinner, and Finished copies section().items() into the adapter in one pass.
     */
    private var hasLoadedSection = false
    /**
     * -1 means unknown. It is set from the first layout, raised only by downward scrolls, and
     * reset on a fresh fetch. Ad placement, unseen-ad removal, neighboring URLs and brand-safety
     * keys all read it.
     */
    internal var lastVisiblePosition = -1
    /**
     * Page count seen since the last ad placement or fresh fetch, computed in onScrolled and
     * passed to adManager.fetchAds.
     */
    internal var pageItemCount = 0
    /**
     * Handles the share and flip actions for the action bar and owns the similar-article handler
     * that setActive toggles.
     */
    private val navigationHelper = SectionActionsHelper(
        activity,
        parentSection,
        section,
        onUserSelectedSubsection,
        model,
        navFromItem,
        MutedSourcesFunction(this),
        "layout",
        SimilarArticleHandler(section, SimilarArticleFunction(this))
    )
    /**
     * Shares the page's layout manager, ad manager and view tracker, so positions computed here
     * and in the adapter refer to the same list.
     */
    internal val adapter = PackageAdapter(
        context = activity,
        layoutManager = feedLayoutManager(),
        adManager = adManager,
        section = section,
        parentSection = parentSection,
        subsections = subsections,
        subsectionsBarState = subsectionsBarState,
        navigationHelper = navigationHelper,
        feedAdViewFactory = adViewFactory,
        feedConfig = feedConfig,
        inHomeCarousel = isInHomeCarousel,
        itemSpacing = itemSpacing,
        viewportHeight = viewportHeight,
        viewTracker = feedViewTracker()
    )

    /**
     * Adds a header-space decoration using headerHeight, then the adapter's own item decoration.
     */
    override val recyclerView = recyclerWrapper.recyclerView.apply {
        layoutManager = feedLayoutManager()
        adapter = this@SectionPage.adapter
        addItemDecoration(HeaderSpaceDecoration(1, headerHeight))
        addItemDecoration(this@SectionPage.adapter.itemDecoration())
        // Snapping only happens when the experiment is on, and only for children whose view type
        // the adapter marks as snappable.
        if (Experiments.itemSnapping.isEnabled()) {
            ItemSnapHelper { child: View ->
                PackageAdapter.isSnappableViewType(feedLayoutManager().getItemViewType(child))
            }.attach(this)
        }
        // If the view is already laid out, the last visible position is read now. Otherwise a
        // one-shot layout listener removes itself on its first call and reads the position then.
        // The -1 checks keep a value already set by scrolling.
        if (isLaidOut && !isLayoutRequested) {
            if (lastVisiblePosition == -1) {
                lastVisiblePosition = feedLayoutManager().findLastVisibleItemPosition()
            }
        } else {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    if (lastVisiblePosition == -1) {
                        lastVisiblePosition = feedLayoutManager().findLastVisibleItemPosition()
                    }
                }
            })
        }
    }

    internal val refreshLayout = recyclerWrapper.swipeRefreshLayout.apply {
        // Prepopulated sections get no pull-to-refresh; onCreate also skips their initial refresh.
        if (section.isPrepopulated()) {
            isEnabled = false
        }
        setColorSchemeResources(R.color.brand_red)
        // Pull-to-refresh uses the same refreshSection arguments as the initial refresh in
        // onCreate.
        setOnRefreshListener { refreshSection(section, false, true) }
        // The spinner travels from just under the header to the header plus the carousel
        // pull-to-refresh offset.
        setProgressViewOffset(false, headerHeight, headerHeight + context.resources.getDimensionPixelSize(R.dimen.home_carousel_pull_to_refresh_offset))
    }

    interface AdListener2 {
        fun onAdImpression(ad: Ad)
        fun onAdViewBound(ad: Ad, adView: View)
        fun onAdClicked(ad: Ad)
        fun onAdHidden(ad: Ad)
    }

    /**
     * When isBriefingPlusMode() is true, the main activity opens with a custom pop transition and
     * this activity finishes; otherwise the activity builds and launches its main intent, which
     * goes through the activity's own handling.
     */
    private fun openFlipboard(bar: PackageActionBar) {
        if (AppManager.instance().isBriefingPlusMode()) {
            openMainActivity(bar.context, "single_item_back", "briefing_plus_read_more_on_flipboard")
            findActivity(bar).overridePendingTransition(R.anim.stack_pop, R.anim.slide_out_to_end)
            findActivity(bar).finish()
            return
        }
        val intent = findActivity(bar).createMainIntent("single_item_back")
        findActivity(bar).launchMain(intent)
    }

    /**
     * Back to top is always present. Flip-into-magazine is offered only for non-private sections,
     * and share only for topics, profiles and custom feeds. Invite and edit appear only on
     * magazines the current user owns. Mute, block and flag appear only when the section is not
     * the user's own profile. Leaving as a contributor is offered only to non-owners.
     */
    private fun showOverflowMenu(bar: PackageActionBar, section: Section, anchor: View) {
        val menu = ActionMenu(bar.context, anchor)
        menu.addItem(R.string.back_to_top) { scrollToTop(false) }
        if (!section.isPrivate()) {
            menu.addItem(R.string.action_sheet_flip_item_into_magazine) {
                flipIntoMagazine(
                    SectionActionContext(findActivity(bar), section, "layout"),
                    FlipContent.ForSection(section)
                )
            }
        }
        if (section.isTopic() || section.isProfile() || section.isCustomFeed()) {
            menu.addItem(R.string.share_button) {
                share(
                    SectionActionContext(findActivity(bar), section, "layout_nav_bar"),
                    ShareContent.ForSection(section)
                )
            }
        }
        val isOwner = section.isOwnedBy(AppManager.instance().currentUser())
        if (section.isMagazine() && isOwner) {
            menu.addItem(R.string.invite_button_title) {
                // Looks up the owner's magazine by remote id; if none matches, the item does
                // nothing.
                val magazine = AppManager.instance().currentUser().magazines
                    .firstOrNull { it.remoteid == section.sectionId() }
                if (magazine != null) {
                    inviteContributors(magazine, findActivity(bar), null, "section_item")
                }
            }
            menu.addItem(R.string.edit_magazine_title) {
                editMagazine(findActivity(bar), section, true, UsageEvent.MethodEventData.overflow_menu, "layout")
            }
        }
        if (!section.isOwnProfile()) {
            if (section.isProfile()) {
                val profileSectionLink = section.meta().profileSectionLink
                if (profileSectionLink != null) {
                    menu.addItem(R.string.show_less_mute_user) {
                        SocialActions.muteUser(findActivity(bar), profileSectionLink)
                    }
                }
                if (section.authorId() != null) {
                    // The label switches between block and unblock by the current blocked state
                    // and includes the section title.
                    val label = bar.context.getString(
                        if (section.isBlocked()) R.string.unblock_user_with_name else R.string.block_user_with_name,
                        section.title()
                    )
                    menu.addTextItem(label) { SocialActions.toggleBlockUser(section, findActivity(bar)) }
                }
            }
            // Flagging also needs an author id, since the report is filed against it.
            if (section.isFlaggable()) {
                val authorId = section.authorId()
                if (authorId != null) {
                    menu.addItem(R.string.flag_inappropriate) {
                        SocialActions.Reports.flagInappropriate(
                            findActivity(bar),
                            authorId,
                            section.meta().authorUsername,
                            section
                        )
                    }
                }
            }
        }
        if (!isOwner && AppManager.instance().currentUser().isContributor(section)) {
            menu.addItem(R.string.action_sheet_remove_self_from_contributors) {
                removeSelfAsContributor(findActivity(bar), section)
            }
        }
        menu.show()
    }

    /**
     * Re-renders the adapter's items; notifyMutedSourcesChanged routes here.
     */
    internal fun refreshAdapter() {
        adapter.refreshItems()
    }

    private fun trackViewedItems(items: List<PackageItem>) {
        // Does nothing when the model has no view tracker registered for this section.
        model().viewTrackers()[section()]?.trackItems(items, section(), model().navFrom())
    }

    /**
     * Applies one section fetch event to the list, spinner and empty state. Queued needs no
     * handling.
     */
    internal fun handleSectionEvent(update: Section.FetchEvent) {
        when (update) {
            is Section.FetchEvent.Queued -> {
            }

            is Section.FetchEvent.Started -> {
                hasLoadedSection = true
                // A fresh fetch clears the list and ad state; a load-more keeps them.
                // removeUnseenAds runs before lastVisiblePosition is reset, so it still sees the
                // old position. The floating views and ad placements are then reset together with
                // the counters.
                if (!update.isLoadMore()) {
                    adapter.clear()
                    adManager.removeUnseenAds(lastVisiblePosition)
                    lastVisiblePosition = -1
                    pageItemCount = 0
                    recyclerWrapper.floatingViewCoordinator.reset()
                    adManager.clearPlacements()
                }
            }

            is Section.FetchEvent.MetadataChanged -> {
                if (section().isMagazine()) {
                    section().refreshMagazineInfo()
                }
                actionBar?.setSection(section(), parentSection, subsections, showReadMoreOnFlipboardButton)
            }

            is Section.FetchEvent.ItemAdded -> {
                // Before any Started event, added items are not inserted one by one; the bulk copy
                // in Finished adds them instead.
                if (!hasLoadedSection) {
                    refreshLayout.isRefreshing = true
                } else {
                    // Items that toValidItem turns into null are skipped.
                    update.item().toValidItem()?.let { item ->
                        adapter.addItem(item)
                    }
                }
            }

            is Section.FetchEvent.Finished -> {
                refreshLayout.isRefreshing = false
                // Without a prior Started event, items are copied once here; after one, they have
                // already arrived through ItemAdded.
                if (!hasLoadedSection) {
                    section().items().forEach {
                        it.toValidItem()?.let { item ->
                            adapter.addItem(item)
                        }
                    }
                }

                val coverStory = section().items().firstOrNull()?.toValidItem()
                // A preselected cover story opens once per model. The flag is set before opening,
                // so a later Finished event cannot open it again. The (0, 0) transition removes
                // the animation. A package whose only item is that story also finishes this page's
                // activity.
                if (coverStory != null && coverStory.legacyItem.preselected && !model().hasOpenedPreselectedItem()) {
                    model().setOpenedPreselectedItem(true)
                    openItem(
                        coverStory,
                        section(),
                        activity = activity,
                        isPreselected = true,
                        sourceView = null,
                        navFrom = model().navFrom()
                    )
                    @Suppress("DEPRECATION")
                    activity.overridePendingTransition(0, 0)
                    if (section().items().size == 1 && section().isSingleItemPackage()) {
                        activity.finish()
                    }
                }
                // End of the feed is signaled by the section; the adapter then shows its end
                // marker.
                if (section().isEndOfFeed()) {
                    adapter.showEndOfFeed()
                }
                // The empty state depends on the section's items, not the adapter's, after each
                // finished fetch.
                showNoContent(section().items().isEmpty())
                // Viewed items are tracked only while this page is active; prefetching of the next
                // five items happens either way.
                if (isActive()) {
                    trackViewedItems(adapter.visibleItems())
                }

                prefetchItems(adapter.upcomingItems(5))
            }

            is Section.FetchEvent.Cancelled -> {
                refreshLayout.isRefreshing = false
            }

            is Section.FetchEvent.Failed -> {
                // The error handler is told whether the page is in the home carousel. Because the
                // empty state depends on whether items exist, a failed load-more keeps the current
                // list visible.
                SectionErrorHandler.handle(activity, section().serviceName(), section().sectionId(), update.error(), isInHomeCarousel)
                showNoContent(section().items().isEmpty())
            }
        }
    }

    /**
     * Also clears the empty view's loading state, so it shows its message rather than a spinner.
     */
    private fun showNoContent(empty: Boolean) {
        noContentView.setLoading(false)
        noContentView.visibility = if (empty) View.VISIBLE else View.GONE
        recyclerWrapper.visibility = if (empty) View.GONE else View.VISIBLE
    }

    /**
     * Maps each ad item's adapter index to its pending ad, sorted by index because of the TreeMap.
     * Ads at positions 3 and 9 give {3 → ad, 9 → ad}; items without an ad holder are skipped.
     */
    internal fun placedAds(): TreeMap<Int, AdService.PendingAd> {
        val result = TreeMap<Int, AdService.PendingAd>()
        adapter.items().forEachIndexed { index, item ->
            (item as? PackageAdItem<*>)?.adHolder()?.let { result[index] = it }
        }
        return result
    }

    /**
     * Precondition: the holder must already sit in an ad item in the adapter, because first()
     * throws NoSuchElementException when none matches.
     */
    internal fun adItemFor(adHolder: AdService.PendingAd): PackageAdItem<*> {
        return adapter.items()
            .filterIsInstance<PackageAdItem<*>>()
            .first { it.adHolder() == adHolder }
    }

    internal fun neighboringUrls(): List<String> = adapter.neighboringUrls(lastVisiblePosition)

    internal fun brandSafetyKeys(): BrandSafetyKeys? = adapter.brandSafetyKeys(lastVisiblePosition)

    /**
     * Counts only article, ad and group items as pages. For [header, article, article, ad], the
     * ad's page index is 2, not 3. It returns -1 when the item is absent.
     */
    internal fun pageIndexOf(packageAdItem: PackageAdItem<*>): Int =
        adapter.items()
            .filter { it is PackageArticleItem || it is PackageAdItem<*> || it is PackageGroupItem }
            .indexOf(packageAdItem)

    internal fun prefetchItems(items: List<PackageItem>) {
        // Maps the items to feed items and hands them to the shared prefetcher, which prefetches
        // only if the section allows it.
        PrefetchItems.mapById(items.toFeedItems(), false, section().isPrefetchEnabled()).let {
            AppManager.instance().itemPrefetcher().prefetch(it)
        }
    }

    internal fun insertSimilarArticle(feedItem: FeedItem) {
        val item = feedItem.toValidItem()
        if (item != null) {
            // With nothing visible, findLastVisibleItemPosition returns -1, so the position
            // becomes 0 and no insertion happens.
            val position = feedLayoutManager().findLastVisibleItemPosition() + 1
            if (position > 0) {
                log.info("Inserting item at $position.")
                adapter.insertItem(item, position)
            }
        }
    }

    /**
     * Does nothing until the list has a real size. While consent is pending, it only sets
     * waitingForConsent and leaves the retry to the consent subscription. Sizes go to the manager
     * in dp, with the sticky header's height taken off the usable height.
     */
    internal fun fetchAds() {
        val width = feedRecyclerView().width
        val height = feedRecyclerView().height
        if (width > 0 && height > 0) {
            if (ConsentManager.isWaitingForConsent()) {
                val adLog = AdService.log
                if (adLog.isEnabled()) {
                    Log.d(
                        if (adLog == Logger.main) Logger.tag() else Logger.tag() + ": " + adLog.name(),
                        "[${section().title()}] Waiting for consent status to fetch ads"
                    )
                }
                waitingForConsent = true
                return
            }
            adManager.fetchAds(
                section(),
                section().sectionId(),
                pxToDp(width, activity),
                pxToDp(height - adapter.stickyHeaderHeight(), activity),
                lastVisiblePosition,
                pageItemCount,
                activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
                recyclerWrapper.floatingViewCoordinator,
                NeighboringUrlsGetter(this),
                BrandSafetyKeysGetter(this)
            )
        }
    }

    /**
     * The adapter gets the shown state, position and floating-view coordinator; the manager's
     * onAdPlaced runs from the adapter's callback.
     */
    internal fun placeAd(adHolder: AdService.PendingAd) {
        adapter.insertAd(adHolder, isShown(), lastVisiblePosition, recyclerWrapper.floatingViewCoordinator) {
            adManager.onAdPlaced(adHolder, section(), recyclerWrapper.floatingViewCoordinator)
        }
    }

    override fun contentView(): View = rootView

    /**
     * On activation, the page tracks what is already visible and prefetches ahead without waiting
     * for a scroll.
     */
    override fun onActivated() {
        super.onActivated()
        trackViewedItems(adapter.visibleItems())
        prefetchItems(adapter.upcomingItems(5))
    }

    override fun feedLayoutManager(): LinearLayoutManager = layoutManager

    override fun feedRecyclerView(): RecyclerView = recyclerView

    override fun feedViewTracker(): SectionViewTracker = sectionViewState

    override fun visibleFeedItems(): List<FeedItem> = adapter.visibleItems().toFeedItems()

    /**
     * Same path as trackViewedItems, kept as the presenter entry point.
     */
    override fun trackVisibleItems() {
        model().viewTrackers()[section()]?.trackItems(adapter.visibleItems(), section(), model().navFrom())
    }

    override fun setActive(active: Boolean, fromActivityLifecycle: Boolean) {
        super.setActive(active, fromActivityLifecycle)
        // The similar-article handler is switched on and off together with the page.
        navigationHelper.similarArticleHandler()?.setActive(active)
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // Must run before the scroll listener is added to feedRecyclerView().
        recyclerWrapper.initialize()
        feedRecyclerView().addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only an idle, active page prefetches, saves its position and notifies autoplay
                // holders. With no first visible item, the saved id becomes null.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (isActive()) {
                        prefetchItems(adapter.upcomingItems(5))
                        // Save the current position
                        val firstItem = adapter.firstVisibleItem()
                        model().savedPositions()[section()] = firstItem?.id
                        if (firstItem != null) {
                            if (log.isEnabled()) {
                                Log.d(
                                    if (log == Logger.main) Logger.tag() else Logger.tag() + ": " + log.name(),
                                    "[${section().title()}] save position at item: ${firstItem.id} - ${(firstItem.legacyItem as FeedItem).title}"
                                )
                            }
                            recyclerView.viewHolders().forEach { viewHolder ->
                                (viewHolder as? AutoPlayViewHolder)?.onScrollIdle()
                            }
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls that reveal a new last position count. The ad manager
                // returns the placements due between the old and new positions.
                if (dy > 0) {
                    val newLastVisiblePosition = feedLayoutManager().findLastVisibleItemPosition()
                    if (newLastVisiblePosition > lastVisiblePosition) {
                        adManager.adsToPlace(lastVisiblePosition, false, newLastVisiblePosition, true).let {
                            it.values.forEach { adPlacementData ->
                                val ad = adPlacementData.ad
                                // Each placed ad is registered with the section's view tracker
                                // before its usage event.
                                model().viewTrackers()[section()]?.addAd(ad)

                                // report "no-ad" ads as skipped
                                if (ad.ad_type == "no-ad") {
                                    adManager.trackImpression(
                                        adPlacementData.ad,
                                        adPlacementData.ad.impression_tracking_urls,
                                        AdService.AdEventType.SKIPPED
                                    )
                                }

                                val placementIndex = adItemFor(adPlacementData)
                                val placementPageIndex = pageIndexOf(placementIndex)
                                // The page index, drift and section id are stamped on the ad; the
                                // usage event reports the ad's one-based position as a zero-based
                                // start page.
                                val placementPageDrift = placementIndex.drift()
                                ad.placementIndex = placementPageIndex
                                ad.sectionId = section().sectionId()
                                submitAdPlacementEvent(
                                    section = section(),
                                    placementPageIndex = placementPageIndex,
                                    startPageIndex = adPlacementData.ad.getPosition() - 1,
                                    placementPageDrift = placementPageDrift,
                                    ad = adPlacementData.ad
                                )
                                if (log.isEnabled()) {
                                    Log.d(
                                        if (log == Logger.main) Logger.tag() else Logger.tag() + ": " + log.name(),
                                        "Ad placement usage event: Ad ${ad.getPosition() - 1} at index $placementPageIndex, " +
                                            "minPagesBeforeShown: ${ad.min_items_before_shown}, drift: $placementPageDrift"
                                    )
                                }
                            }

                            // startingPositionChanged is the largest placement key, or -1 if
                            // nothing was placed. A placement resets pageItemCount, so counting
                            // restarts after that key.
                            val startingPositionChanged = it.keys.maxOrNull() ?: -1
                            if (startingPositionChanged > -1) {
                                pageItemCount = 0
                            }
                            // Example: with last 4 and new 8 and no placement, subList(5, 9)
                            // counts items 5 to 8. With a placement keyed 6, the count restarts
                            // and subList(7, 9) counts items 7 and 8. The min() call keeps the
                            // start index at or below the new last position.
                            val startItemPosition = maxOf(startingPositionChanged, lastVisiblePosition)
                            adapter.items()
                                .subList(minOf(startItemPosition + 1, newLastVisiblePosition), newLastVisiblePosition + 1).let { viewedItems ->
                                    pageItemCount += viewedItems.pageCount()
                                }
                            // Advanced only after counting, so the next scroll counts from here;
                            // fetchAds then reads the updated counters.
                            lastVisiblePosition = newLastVisiblePosition
                            fetchAds()
                        }
                    }
                }
            }
        })

        subscriptions().add(
            ActivityEvents.lifecycleEvents().filter { it.isResumed }.doOnNext {
                model().viewTrackers()[section()]?.let {
                    if (it.isStopped()) {
                        it.restart(section(), navFrom())
                    }
                }

                adapter.removeItemsAt(adManager.removeUnseenAds(lastVisiblePosition))
            }.bindTo(feedRecyclerView()).subscribe()
        )

        subscriptions().add(
            AppManager.instance().currentUser().eventBus.events().observeOnMainThread().doOnNext {
                when (it) {
                    is UserSession.MuteChanged -> {
                        adapter.onMuteChanged(it.source, it.muted)
                    }

                    is UserSession.HiddenItemEvent -> {
                        adapter.onItemHidden(it.item)
                    }
                }
            }.bindTo(contentView()).subscribeWith(SimpleObserver())
        )

        subscriptions().add(
            User.globalEventBus.events()
                .filter { it is FollowingChangedEvent }
                .map { it as FollowingChangedEvent }
                .observeOnMainThread()
                .doOnNext {
                    // A subsection page follows its parent, so the action bar refreshes when the
                    // parent's follow state changes.
                    val currentSection = parentSection ?: section()
                    if (currentSection.sectionId() == it.section().sectionId()) {
                        actionBar?.onFollowingChanged(currentSection)
                    }
                }.bindTo(contentView()).subscribeWith(SimpleObserver())
        )

        subscriptions().add(
            section().eventBus().events().observeOnMainThread().doOnNext {
                // The saved position is removed before the event is handled, so a new fetch never
                // restores an old scroll offset.
                if (it is Section.FetchEvent.Started) {
                    // Forget the saved scroll position once the section starts fetching again
                    model().savedPositions().remove(section())
                }
                handleSectionEvent(it)
            }.doOnError {
                // Reset the refreshing state when the feed fetch fails
                refreshLayout.isRefreshing = false
                showSnackbar(contentView(), activity, R.string.something_wrong_error_message, -1)
                // The error is also shown as a snackbar and reported.
                reportError(it, "Error occurred during NGL feed processing")
            }.bindTo(contentView()).subscribeWith(SimpleObserver())
        )

        // refresh the section unless a saved position can be restored or the section is prepopulated
        val positionToRestore = model().savedPositions()[section()]

        // The spinner takes the Boolean that refreshSection returns.
        if (positionToRestore == null && !section().isPrepopulated()) {
            refreshSection(section(), false, true)
                .also {
                    refreshLayout.isRefreshing = it
                }
        } else {
            if (log.isEnabled()) {
                Log.d(
                    if (log == Logger.main) Logger.tag() else Logger.tag() + ": " + log.name(),
                    "[${section().title()}] try restore position at item: $positionToRestore"
                )
            }
            // With a saved position or a prepopulated section, cached events are replayed through
            // the same handler instead of fetching.
            subscriptions().add(
                section().cachedEvents().observeOnMainThread().doOnNext {
                    handleSectionEvent(it)
                    // restore previous scroll position after items are loaded
                    if (positionToRestore != null && it is Section.FetchEvent.Finished) {
                        // The saved item id is mapped to its current adapter index once the
                        // replayed fetch finishes.
                        val itemIndex = adapter.indexOfItem(positionToRestore)
                        if (log.isEnabled()) {
                            Log.d(
                                if (log == Logger.main) Logger.tag() else Logger.tag() + ": " + log.name(),
                                "[${section().title()}] item found; restoring position to: $positionToRestore"
                            )
                        }
                        feedRecyclerView().scrollToPosition(itemIndex)
                    }
                }.bindTo(contentView()).subscribeWith(SimpleObserver())
            )
        }

        subscriptions().add(
            ConsentManager.consentReady().events().subscribeInBackground().doOnNext {
                // fetch the ads that were waiting for the consent status
                if (waitingForConsent) {
                    val adLog = AdService.log
                    if (adLog.isEnabled()) {
                        Log.d(
                            if (adLog == Logger.main) Logger.tag() else Logger.tag() + ": " + adLog.name(),
                            "[${section().title()}] consent ready is called, fetch an Ad"
                        )
                    }
                    waitingForConsent = false
                    fetchAds()
                }
            }.doOnError { }.subscribe()
        )
    }

    /**
     * Unseen ads are removed before the manager is destroyed, while lastVisiblePosition still
     * marks what the reader saw.
     */
    override fun onDestroy() {
        adManager.removeUnseenAds(lastVisiblePosition)
        adManager.destroy()
        super.onDestroy()
    }

    /**
     * This and the overrides below form SectionFeedPresenter's entry points, each delegating to
     * the matching internal helper above.
     */
    override fun getPlacedAds(): TreeMap<Int, AdService.PendingAd> = placedAds()

    override fun tryToPlaceAd(adHolder: AdService.PendingAd) = placeAd(adHolder)

    override fun getNeighboringUrls(): List<String> = neighboringUrls()

    /** Without items around the reader's position there are no keys: an empty set is sent. */
    override fun getBrandSafetyTargetingKeys(): BrandSafetyKeys =
        brandSafetyKeys() ?: BrandSafetyKeys(emptySet(), emptySet(), emptySet(), emptySet(), null, null)

    override fun tryInsertSimilarArticle(item: FeedItem) = insertSimilarArticle(item)

    override fun notifyMutedSourcesChanged() = refreshAdapter()
}
