/*
 * Shows one section as a pager of flip pages and connects page movement to SectionPaginator,
 * SectionUsageTracker and page impression tracking. The init block builds either a horizontal
 * FlipView with a scrubber or a bare vertical FlipView. onCreate then builds the adapter, restores
 * saved state, installs the over-flip header and footer, and subscribes to app, activity, user and
 * section event streams; onDestroy undoes those steps. Usage sessions are opened and closed
 * through an AtomicBoolean, so repeated start or stop calls are counted once. Item-view clicks and
 * toolbar menu clicks are turned into item opening, ad click reporting, compose, profile and
 * settings actions.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.disposables.Disposable
import analytics.createSectionEvent
import android.content.Intent
import android.database.DataSetObserver
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.Toolbar
import flipboard.gui.bindToView
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.snackbar.Snackbar
import community.CommunityJoinDialog as CommunityHelper
import compose.ComposeActivity
import config.FeatureConfig
import app.ads2.findActivity
import extensions.reportNonFatal
import extensions.safeDismiss
import app.ads2.UiHelper.showSnackbar
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.gui.MagazineInfoDialog
import flipboard.gui.section.item.RoundUpItemView as RoundupItemView
import flipboard.gui.section.SectionContentGuide as SectionInfoSheet
import flipboard.home.SearchLauncher
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AccountPromptHelper as AccountHelper
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.PageImpressionTracker
import flipboard.service.Section
import flipboard.service.User
import flipboard.space.SectionFragment
import flipboard.service.UserSession
import flipboard.util.Logger
import flipboard.util.ProfileActions
import java.util.concurrent.atomic.AtomicBoolean
import ads.reporting.ScrollToTopHandler as SectionViewPresenter
import presenter.showCommunityGroupInfo
import app.rx.AppStateTracker
import app.math.observeOnMain
import app.rx.scheduleOnMain
import app.feed.text.UiUtils
import views.setActiveState

/**
 * The active flag can change after construction through setActive. The activity supplies the
 * inflation context, the fragment manager for dialogs and the lifecycle events used in onCreate.
 */
class SectionPresenter(
    private val originalNavFrom: String,
    private val parentSection: Section? = null,
    navFromSection: Section?,
    navFromItem: FeedItem?,
    private val showToolbar: Boolean,
    override val section: Section,
    private val subsections: List<ValidSectionLink>? = null,
    private val subsectionsBarState: SectionFragment.SubsectionsBarState? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    private val followButtonEnabled: Boolean,
    private val enableFlipToRefresh: Boolean,
    private val launchedFromOtherApp: Boolean,
    suppressMagazineCover: Boolean,
    private val inHomeCarousel: Boolean = false,
    private val openSocialCard: Boolean = false,
    private var active: Boolean,
    private val activity: FlipboardActivity,
) : SectionViewPresenter, View.OnClickListener, Toolbar.OnMenuItemClickListener {

    /**
     * The root view for this section: the inflated scrubber layout, or the FlipView itself when
     * the scrubber is off.
     */
    val containerView: View
    val pager: FlipView

    /** The flip view that shows the section's pages. */
    val flipView: FlipView
        get() = pager
    /**
     * Stays null until onCreate, so the scrubber right-click, subsection updates and feedItems do
     * nothing or return null before then.
     */
    private var pagerAdapter: SectionPagerAdapter? = null
    /**
     * True between activate and deactivate. It gates app foreground and background handling and
     * decides whether onDestroy must deactivate.
     */
    private var sessionActive = false
    private var undoSnackbar: Snackbar? = null
    private var loading = false
    private val disposables: MutableList<Disposable> = mutableListOf()
    /**
     * compareAndSet makes startSession and stopSession idempotent: a second startSession without a
     * stop in between reports nothing.
     */
    private val sessionStarted = AtomicBoolean(false)
    /**
     * Counts flips, item clicks and viewed items. It is shared with the paginator and the adapter,
     * so their counts land in the same session.
     */
    private val pageCounter = SectionUsageTracker(
        isInHomeCarousel = inHomeCarousel,
        parentSection = parentSection,
        navFromSection = navFromSection,
        navFromItem = navFromItem,
    )
    /**
     * The nav-from value reported when the current session ends. stopSession replaces it with its
     * argument, so the next session is attributed to what ended the previous one.
     */
    private var currentNavFrom: String = originalNavFrom
    /**
     * Null when the scrubber is disabled, so every use goes through a safe call.
     */
    private val scrubber: SectionScrubber?
    internal val paginator: SectionPaginator
    /**
     * Kept as fields so the same listener instances can be removed in onDestroy.
     */
    private val pagerStateListener: (FlipView.FlipState) -> Unit
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    init {
        val view: View
        val flipView: FlipView
        // Scrubber mode flips horizontally. The scrubber follows page changes, its left label
        // flips to page 0, and its right label flips to the adapter's last page.
        if (FlipboardManager.getInstance().isScrubberEnabled()) {
            view = View.inflate(activity, R.layout.section_with_scrubber, null)
            flipView = view.findViewById(R.id.section_view_flipview)
            val sectionScrubber = view.findViewById<SectionScrubber>(R.id.section_view_scrubber)
            this.scrubber = sectionScrubber
            flipView.setOrientation(FlipView.Orientation.HORIZONTAL)
            flipView.addOnPageChangedListener { index, _ -> sectionScrubber.setPosition(index) }
            sectionScrubber.setScrubberListener(ScrubberListener(flipView))
            sectionScrubber.setLeftLabelClick { scrollToFirstPage(flipView, it) }
            sectionScrubber.setRightLabelClick { onScrubberRightClick(flipView, it) }
        } else {
            this.scrubber = null
            flipView = FlipView(activity)
            view = flipView
            flipView.setOrientation(FlipView.Orientation.VERTICAL)
            view.setId(R.id.section_flip_view)
        }
        this.containerView = view
        // The paginator reports new subsection groups through onSubsectionsUpdated, which passes
        // them to the adapter once it exists.
        this.paginator = SectionPaginator(
            section, { onSubsectionsUpdated(it) }, suppressMagazineCover, activity, inHomeCarousel,
            this.pageCounter, originalNavFrom, openSocialCard
        )
        flipView.setOffscreenPageLimit(2)
        this.pager = flipView
        this.pagerStateListener = { onPagerStateChanged(it) }
        this.pager.addOnFlipStateChangedListener(this.pagerStateListener)
        this.pager.addOnPageChangedListener { index, changed -> onPageSelected(flipView, index, changed) }
        // Created here but attached only in onCreate; on each global layout it passes the pager's
        // current width and height to the paginator.
        this.layoutListener = ViewTreeObserver.OnGlobalLayoutListener { updatePagerSize() }
    }

    private fun updatePagerSize() {
        this.paginator.onSizeChanged(this.pager.getWidth(), this.pager.getHeight())
    }

    /**
     * On each page change this informs the paginator, bumps flipCount and records the impression.
     * Landing on index 1 also reports the first content page, but only if at least one section
     * item is not a section cover: items [cover] give no call, [cover, story] do.
     */
    private fun onPageSelected(flipView: FlipView, position: Int, currentPositionChanged: Boolean) {
        this.paginator.onPageChanged(position)
        pageCounter.flipCount++
        PageImpressionTracker.onPageShown(position, this.paginator.getPages())
        if (position == 1 && hasNonSectionCoverItem(section.getItems())) {
            onFirstContentPageShown(findActivity(flipView), this.section)
        }
    }

    private fun hasNonSectionCoverItem(feedItems: List<FeedItem>): Boolean {
        return feedItems.any { it -> !it.isSectionCover }
    }

    private fun scrollToFirstPage(flipView: FlipView, view: View) {
        flipView.flipTo(0, true)
    }

    /**
     * Flips to the adapter's last index, for example flipTo(9) when the count is 10. Before
     * onCreate there is no adapter, so nothing happens.
     */
    private fun onScrubberRightClick(flipView: FlipView, view: View) {
        val adapter = this.pagerAdapter
        if (adapter != null) {
            flipView.flipTo(adapter.getCount() - 1, true)
        }
    }

    /**
     * The paginator hears about the settled page only when the flip reaches IDLE, not during
     * intermediate flip states.
     */
    private fun onPagerStateChanged(state: FlipView.FlipState) {
        if (state == FlipView.FlipState.IDLE) {
            this.paginator.onPageSettled(this.pager.getCurrentPageIndex())
        }
    }

    private fun onSubsectionsUpdated(subsections: List<Group>) {
        val adapter = this.pagerAdapter
        if (adapter != null) {
            adapter.groups = subsections
        }
    }

    /**
     * The current page's impression is recorded here because onPageSelected records impressions
     * only on page changes, and becoming active does not change the page.
     */
    private fun activate() {
        this.sessionActive = true
        this.paginator.setActive(true)
        startSession()
        PageImpressionTracker.onPageShown(this.pager.getCurrentPageIndex(), this.paginator.getPages())
    }

    /**
     * Ends the session with originalNavFrom, which also resets currentNavFrom to it for the next
     * session.
     */
    private fun deactivate() {
        this.paginator.setActive(false)
        this.sessionActive = false
        stopSession(this.originalNavFrom)
    }

    /**
     * Example: going to background calls endSession(section, currentNavFrom) and then stores
     * "background", so the foreground startSession reports "background" as its nav-from.
     */
    private fun stopSession(navFrom: String) {
        if (this.sessionStarted.compareAndSet(true, false)) {
            this.pageCounter.endSession(this.section, this.currentNavFrom)
            this.currentNavFrom = navFrom
        }
    }

    private fun startSession() {
        if (this.sessionStarted.compareAndSet(false, true)) {
            this.pageCounter.startSession(this.section, this.currentNavFrom)
        }
    }

    /**
     * Nothing opens when header info is disabled, or when the section has an alternate header and
     * that feature is on. Otherwise a community group gets its group info, a magazine gets
     * MagazineInfoDialog if that dialog is enabled, and every other case gets the
     * SectionInfoSheet.
     */
    private fun openSectionDetails() {
        if (!section.isHeaderInfoDisabled() && (!section.hasAlternateHeader() || !FeatureConfig.isAlternateHeaderEnabled())) {
            if (section.isCommunityGroup()) {
                showCommunityGroupInfo(this.activity, this.section, "fast_section_switcher")
                return
            }
            if (FeatureConfig.isMagazineInfoDialogEnabled() && section.isMagazine()) {
                MagazineInfoDialog.newInstance(this.section).show(this.activity.supportFragmentManager, "Magazine Info")
                return
            }
            SectionInfoSheet(this.activity, this.section, this.parentSection, this.subsections, this.onSubsectionSelected).show()
        }
    }

    override fun onCreate(savedState: Bundle?) {
        val adapter = SectionPagerAdapter(
            this.activity, this.section, this.parentSection, this.subsections, this.subsectionsBarState,
            this.onSubsectionSelected, this, this, object : View.OnClickListener {
                override fun onClick(view: View) {
                    this@SectionPresenter.onRefreshClick(view)
                }
            }, object : View.OnClickListener {
                override fun onClick(view: View) {
                    this@SectionPresenter.onOpenSectionClick(view)
                }
            }, { this@SectionPresenter.incrementPageCounter() },
            this.currentNavFrom, this.showToolbar, this.followButtonEnabled, this.launchedFromOtherApp,
            this.pageCounter, this.inHomeCarousel, { this@SectionPresenter.onGroupSelected(it) }
        )
        this.pagerAdapter = adapter
        // Paginator state is restored before setAdapter; restoreState receives null when there is
        // no saved "paginator" bundle, and a restore breadcrumb is logged only when one exists.
        val context = this.paginator
        var pageCounterState: Bundle? = null
        if (savedState != null) {
            val bundle = savedState.getBundle("paginator")
            if (bundle != null) {
                FlipboardManager.getInstance().getCrashInfo().breadcrumbs.add("restore_state_for_" + this.section.getSectionId())
                pageCounterState = bundle
            }
        }
        context.restoreState(pageCounterState)
        this.pager.setAdapter(adapter)
        // The saved index is applied only if it lies in [0, count). A saved 5 with 3 pages is
        // reported as a non-fatal error, and the pager keeps its default page. A missing key reads
        // as 0 from Bundle.getInt.
        if (savedState != null) {
            val saved = savedState.getInt("section_page_index")
            if (adapter.getCount() > saved && saved >= 0) {
                this.pager.setCurrentPageIndex(saved)
            } else {
                reportNonFatal(IllegalStateException("Restored page index doesn't exist"), "Index was " + saved + ", but adapter size was " + adapter.getCount())
            }
        }
        // The flip-to-refresh header is added only when enabled; RefreshOverFlipListener receives
        // this presenter.
        if (this.enableFlipToRefresh) {
            val ptr = LayoutInflater.from(this.activity).inflate(R.layout.pull_to_refresh, this.pager, false) as PullToRefreshPage
            this.pager.setOverFlipHeader(ptr, RefreshOverFlipListener(ptr, this))
        }
        // Flip-to-load-more is offered unless the setting reads "disabled"; that value puts a
        // plain grey footer cap with no listener instead.
        if (FlipboardManager.getInstance().getFlipToLoadMoreSetting().getValue() != "disabled") {
            val ptl = LayoutInflater.from(this.activity).inflate(R.layout.pull_to_load_more, this.pager, false) as PullToRefreshPage
            ptl.stateNotOverFlipTextId = R.string.flip_up_to_load_more
            ptl.stateOverFlipTextId = R.string.release_to_load_more
            this.pager.setOverFlipFooter(ptl, RefreshAdvanceOverFlipListener(ptl, this))
        } else {
            val cap = View(this.activity)
            cap.setBackgroundColor(UiUtils.getColor(this.activity, R.color.header_grey))
            this.pager.setOverFlipFooter(cap, null)
        }
        // The scrubber's page count is set now and again on every adapter data change.
        this.scrubber?.setNumberOfPages(adapter.getCount())
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                val scrubber = this@SectionPresenter.scrubber
                scrubber?.setNumberOfPages(adapter.getCount())
            }
        })
        this.pager.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener)
        // App foreground and background events matter only while sessionActive: foreground
        // restarts the session, and background ends it with the nav-from "background".
        this.disposables.add(scheduleOnMain(AppStateTracker.getEvents()).doOnNext { change ->
            if (sessionActive) {
                when (change) {
                    is AppStateTracker.Event.Foreground -> startSession()
                    is AppStateTracker.Event.Background -> stopSession("background")
                }
            }
        }.subscribe())
        // A presenter created active starts its session and applies the visual active state right
        // away; one created inactive waits for setActive.
        if (this.active) {
            activate()
            setActiveState(this.containerView, this.active)
        }
        // Activity pause and resume are passed to the usage tracker; other lifecycle events are
        // ignored.
        this.disposables.add(this.activity.lifecycleEvents().doOnNext { event ->
            when (event) {
                com.trello.rxlifecycle4.android.ActivityEvent.PAUSE -> pageCounter.onPause()
                com.trello.rxlifecycle4.android.ActivityEvent.RESUME -> pageCounter.onResume()
                else -> {}
            }
        }.subscribe())
        // Only items-viewed events whose section id equals this section's id are counted; their
        // counts add up in viewedItemCount.
        this.disposables.add(SectionUsageTracker.getItemsViewedEvents()
            .filter { event -> event.getSectionId() == section.getSectionId() }
            .doOnNext { event ->
                val context = pageCounter
                context.viewedItemCount = context.viewedItemCount + event.getCount()
            }.subscribe())
        // A user action on a group item invalidates that group in the paginator by id. Non-group
        // items and null ids are ignored.
        this.disposables.add(FlipboardManager.getInstance().getUser().eventBus.events().doOnNext { event ->
            if (event is UserSession.ItemActionEvent) {
                if (event.item.isGroup()) {
                    val id = event.item.getId()
                    if (id != null) {
                        paginator.invalidateGroup(id)
                    }
                }
            }
        }.subscribe())
        // Bound to the container view. The up-to-date snackbar shows only when the event's section
        // equals this presenter's section.
        this.disposables.add(bindToView(Section.getSectionEntryEvents().events(), this.containerView)
            .filter { event -> event.isUpToDate() }
            .doOnNext { event ->
                if (section == event.getSection()) {
                    showSnackbar(containerView, activity, R.string.your_feed_is_up_to_date, Snackbar.LENGTH_SHORT)
                }
            }.subscribe())
        // When a section update finishes on the main thread, any pending undo snackbar is
        // dismissed and dropped.
        this.disposables.add(observeOnMain(bindToView(this.section.getSectionEvents().events(), this.containerView)
            .filter { event -> event.isUpdateFinished() })
            .doOnNext {
                undoSnackbar?.let { safeDismiss(it) }
                undoSnackbar = null
            }.subscribe())
    }

    private fun onRefreshClick(view: View) {
        returnToTopOfFeed()
    }

    private fun onOpenSectionClick(view: View) {
        openSectionDetails()
    }

    private fun incrementPageCounter() {
        this.pageCounter.flipCount++
    }

    private fun onGroupSelected(tocGroup: Group) {
        this.paginator.onGroupClicked(tocGroup)
    }

    /**
     * Listeners are removed and subscriptions disposed before the session ends, so no app-state
     * event can restart the session afterwards. The list is cleared so a repeated call disposes
     * nothing twice.
     */
    override fun onDestroy() {
        this.undoSnackbar = null
        this.paginator.destroy()
        val observer = this.pager.getViewTreeObserver()
        if (observer != null) {
            observer.removeOnGlobalLayoutListener(this.layoutListener)
        }
        this.pager.removeOnFlipStateChangedListener(this.pagerStateListener)
        for (disposable in this.disposables) {
            disposable.dispose()
        }
        this.disposables.clear()
        if (this.sessionActive) {
            deactivate()
        }
    }

    /**
     * Every read adds a breadcrumb. The result is null when the paginator cannot save. The keys
     * "paginator" and "section_page_index" must match the ones onCreate reads.
     */
    override val savedState: Bundle?
        get() {
            FlipboardManager.getInstance().getCrashInfo().breadcrumbs.add("save_state_for_" + this.section.getSectionId())
            if (this.paginator.canSaveState()) {
                val bundle = Bundle()
                bundle.putBundle("paginator", this.paginator.saveState())
                bundle.putInt("section_page_index", this.pager.getCurrentPageIndex())
                return bundle
            }
            return null
        }

    /**
     * Any index at or below 0 counts as the top.
     */
    override val isAtTop: Boolean
        get() = this.pager.getCurrentPageIndex() <= 0

    override val isScrollEnabled: Boolean
        get() = !this.loading

    override fun scrollToTop(scrollTo: Int) {
        this.pager.flipTo(scrollTo, true)
    }

    /**
     * The current index is captured before flipping so the undo snackbar can return to it. Any
     * older snackbar is dismissed first, so at most one is kept.
     */
    override fun returnToTopOfFeed(showUndoSnackbar: Boolean) {
        val currentIndex = this.pager.getCurrentIndex()
        this.pager.flipTo(0, true)
        this.undoSnackbar?.let { safeDismiss(it) }
        this.undoSnackbar = null
        if (showUndoSnackbar) {
            this.undoSnackbar = makeUndoSnackbar(this.pager, currentIndex)
        }
    }

    /**
     * The group at the current page index supplies the items. The result is null before onCreate,
     * when groups is null, or when the index is outside the group list.
     */
    override val feedItems: List<FeedItem>?
        get() {
            val adapter = this.pagerAdapter
            if (adapter != null) {
                val groups = adapter.groups
                if (groups != null) {
                    return groups.getOrNull(this.pager.getCurrentPageIndex())?.items
                }
            }
            return null
        }

    /**
     * A real change updates the visual state. The session and paginator are switched only when the
     * change does not come from the activity lifecycle. The item tracker is updated on every call,
     * even when the value is unchanged.
     */
    override fun setActive(active: Boolean, fromActivityLifecycle: Boolean) {
        if (this.active != active) {
            this.active = active
            setActiveState(this.containerView, active)
            if (!fromActivityLifecycle) {
                if (active) {
                    activate()
                } else {
                    deactivate()
                }
            }
        }
        this.paginator.getItemTracker().setActive(active)
    }

    override fun markBackground() {}

    /**
     * Clicks are ignored while input is blocked. A null tag or a section-cover item is logged when
     * presenterLog is enabled and otherwise dropped silently.
     */
    override fun onClick(view: View) {
        val context = FlipboardManager.getInstance()
        if (context.isInputBlocked()) {
            return
        }
        val tag = view.tag as FeedItem?
        if (tag == null || tag.isSectionCover) {
            val log = presenterLog
            if (log.isEnabled()) {
                Log.d(if (log == Logger.MAIN) Logger.getTag() else "${Logger.getTag()}: ${log.getName()}", "View had a null tag or item is section cover, can't handle click")
                return
            }
            return
        }
        val section = this.section
        val item = tag.toValidItem()
        if (item != null) {
            // A round-up view opens at index 0 with nav-from "story_roundup"; any other view
            // passes null and "layout". An item that toValidItem rejects is neither opened nor
            // counted.
            val isRoundUp = view is RoundupItemView
            openItem(item, section, if (isRoundUp) 0 else null, this.activity, false, view, if (isRoundUp) "story_roundup" else "layout")
            this.paginator.getItemTracker().onItemClicked(tag)
            pageCounter.itemClickCount++
            val parent = tag.parentGroup
            // A flint ad on the item's parent group has its click tracking URLs logged, whether or
            // not the item is promoted.
            val ad = parent?.flintAd
            if (ad != null) {
                AdManager.logAdClick(ad.click_tracking_urls, ad)
            }
            // For promoted items the ad click is labelled by kind: storyboard sections use their
            // own ad, groups use the parent group's ad, and posts and videos use "ContentURL". Any
            // other promoted item returns without an ad click.
            if (tag.isPromoted()) {
                if (tag.isStoryboardSection) {
                    val adUA = tag.dfpNativeCustomTemplateAd
                    adUA?.performClick("StoryBoard")
                } else if (tag.isGroup()) {
                    val adUA = tag.parentGroup?.dfpNativeCustomTemplateAd
                    adUA?.performClick("collection")
                } else {
                    if (!tag.isPost() && !tag.isVideo()) {
                        return
                    }
                    val adUA = tag.dfpNativeCustomTemplateAd
                    adUA?.performClick("ContentURL")
                }
            }
        }
    }

    /**
     * Returns true for every recognised id, including cases that exit early without acting, and
     * false for unknown ids so other handlers can take them.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val itemId = item.getItemId()
        // Returns to the top without offering an undo snackbar.
        if (itemId == R.id.section_to_top) {
            returnToTopOfFeed(false)
            return true
        }
        if (itemId == R.id.section_flip_into) {
            FeedActionsHandler.openFlip(SectionNavParams(this.activity, this.section, "layout"), FlipInfo.SectionInfo(this.section))
        } else if (itemId == R.id.section_create_flip) {
            createSectionEvent(this.section, null, "flip_compose").submit()
            // Composing in a community group needs membership first and then a signed-in user.
            // With no flipboard account service, or a confirmed email, compose opens; otherwise
            // the confirm-email prompt is shown.
            if (this.section.isCommunityGroup()) {
                val user = FlipboardManager.getInstance().getUser()
                val userService = user.getAccount("flipboard")?.getUserService()
                if (!this.section.getMeta().isMember) {
                    CommunityHelper.showJoinPrompt(this.activity, this.section, "flip_compose")
                } else if (user.isAnonymous) {
                    AccountHelper.showSignInPrompt(this.activity, "post")
                } else if (userService == null || userService.confirmedEmail) {
                    this.activity.startActivity(ComposeActivity.createIntent(this.activity, this.section, "flip_compose"))
                } else {
                    AccountHelper.showConfirmEmailPrompt(this.activity, this.section.getSectionId(), this.section.getTitle(), userService.email, "post", "flip_compose")
                }
            } else {
                this.activity.startActivity(ComposeActivity.createIntent(this.activity, this.section, "flip_compose"))
            }
        } else if (itemId == R.id.section_view_on_web) {
            // A missing author URL or an unparsable URI still consumes the click.
            val url = this.section.getMeta().getAuthorUrl() ?: return true
            val uri = Uri.parse(url) ?: return true
            ProfileActions.openInBrowser(this.activity, uri)
        } else if (itemId == R.id.section_open_search) {
            SearchLauncher.create(null).open(this.activity, "search")
        } else if (itemId == R.id.section_unfollow) {
            // Unfollows the parent section when there is one, otherwise this section.
            FlipboardManager.getInstance().getUser().unfollow(this.parentSection ?: this.section, true, "layout", null, null)
        } else if (itemId == R.id.section_remove_self_as_contributor) {
            tryRemoveSelfFromContributors(this.activity, this.section)
        } else if (itemId == R.id.section_block_user_toggle) {
            ProfileActions.toggleBlockUser(this.section, this.activity)
        } else if (itemId == R.id.section_report_user) {
            // Without a profile user id the click is consumed and nothing is reported.
            val profileUserId = this.section.getProfileUserId() ?: return true
            ProfileActions.Reporting.reportUser(this.activity, profileUserId, this.section.getMeta().getAuthorUsername(), this.section)
        } else if (itemId == R.id.section_mute_user) {
            val mutedSectionLink = this.section.getMeta().getProfileSectionLink()
            if (mutedSectionLink != null) {
                ProfileActions.muteUser(this.activity, mutedSectionLink)
            }
        } else {
            // Any id other than the prominence override is left unhandled.
            if (itemId != R.id.section_item_prominence_override) {
                return false
            }
            val intent = Intent(this.activity, SettingsDensityActivity::class.java)
            // The density settings screen receives this section's id under "extra_section_id".
            intent.putExtra("extra_section_id", this.section.getSectionId())
            this.activity.startActivity(intent)
        }
        return true
    }
}
