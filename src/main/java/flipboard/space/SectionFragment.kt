package flipboard.space

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import ads.reporting.ScrollToTopHandler
import app.ads2.SectionStateStore
import app.feed.packages.SectionPage
import ui.SectionPagerModel
import app.math.observeOnMain
import features.FeatureFlags
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionPresenter
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import io.reactivex.rxjava3.disposables.Disposable
import app.ads2.CrashReporter
import app.ads2.UiHelper
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate
import flipboard.core.R
import flipboard.gui.TouchLockSwipeRefreshLayout
import flipboard.service.Section

/**
 * The screen of one section, as a plain holder of its views: used by SectionActivity (standalone,
 * with its own header) and as a page of the home carousel (no header, padded below the carousel's
 * header). Under the NGL setting the feed is a scrolling [SectionPage]; otherwise it is the
 * section's flip pages ([SectionPresenter]) inside a swipe-refresh layout. It follows the
 * section's load events and disposes of everything in [onDestroy].
 */
class SectionFragment(
        private val activity: FlipboardActivity,
        private val model: SectionStateStore,
        override val section: Section,
        private val navFrom: String,
        private val navFromSection: Section? = null,
        private val navFromItem: FeedItem? = null,
        private val isStandalone: Boolean = true,
        private val useBoardCard: Boolean = false,
        private val openSocialCard: Boolean = false,
        private val topPaddingDp: Int = 0,
        private val showsHeader: Boolean = true,
        private val onFlipOpenStateChanged: (Boolean) -> Unit = {}
) : ScrollToTopHandler {

    /** The layout setting the screen was built under; the home carousel rebuilds pages built under another. */
    override val nglSetting: Boolean = FeatureFlags.nglSetting

    /** Kept by the screen so the subsections bar gets its scroll position back when its pages are rebuilt. */
    private val subsectionsBarState = SubsectionsBarState()

    /**
     * The sub-sections that the section's metadata lists, read when a bar is built (the metadata
     * comes with the feed, after this screen is made); a tap on one opens it.
     */
    private val subsections: List<ValidSectionLink> = object : AbstractList<ValidSectionLink>() {
        private val links get() = section.tocSection.subsections.orEmpty().map { ValidSectionLink(remoteId = it.remoteid, feedType = it.feedType, title = it.title, service = it.service) }
        override val size get() = links.size
        override fun get(index: Int) = links[index]
    }
    private val openSubsection: (ValidSectionLink) -> Unit = { SectionLauncher.fromLink(it, referringSection = section).launchSection(activity, navFrom) }

    private val disposables = mutableListOf<Disposable>()

    /** True while a load of the section is under way (any result that is not completed). */
    private var loading = false

    /**
     * The NGL feed: it has its own pull-to-refresh, keeps its scroll position in [model], leaves
     * [topPaddingDp] free above its list, and its action bar is the screen's header.
     */
    private val feedPage: SectionPage? = if (nglSetting) {
        SectionPage(
                activity, model as? SectionPagerModel ?: StorePagerModel(model), section, navFrom, false, useBoardCard, topPaddingDp,
                onUserSelectedSubsection = openSubsection,
                subsections = subsections,
                subsectionsBarState = subsectionsBarState,
                navFromSection = navFromSection,
                navFromItem = navFromItem,
                hideActionBar = !showsHeader
        )
    } else {
        null
    }

    /**
     * The flip feed, as flippable pages. A screen with a header shows the pages' toolbar; in the
     * home carousel (or its mock) the pages are laid out as board cards. Refreshing is the
     * swipe-refresh layout's job, so the pages get no flip-to-refresh of their own. A screen with
     * its own header (SectionActivity's) starts active; a carousel page waits until the carousel
     * shows it.
     */
    private val presenter: SectionPresenter? = if (feedPage == null) {
        SectionPresenter(
                navFrom, null, navFromSection, navFromItem, showsHeader, section,
                subsections, subsectionsBarState, openSubsection, isStandalone, false, false, useBoardCard, useBoardCard, openSocialCard, showsHeader, activity)
    } else {
        null
    }

    /** Pull-to-refresh around the flip feed; the spinner follows the section's load events (RefreshingConsumer). */
    private val refreshLayout: TouchLockSwipeRefreshLayout? = presenter?.let { presenter ->
        TouchLockSwipeRefreshLayout(activity).apply {
            setColorSchemeResources(R.color.brand_red)
            setOnRefreshListener {
                // Prepopulated sections are never refreshed; the spinner is put back at once.
                if (section.isPrepopulated) {
                    isRefreshing = false
                } else {
                    section.refreshSection(false, false)
                }
            }
            // A pull only refreshes on the first page; elsewhere the gesture belongs to the pages.
            setOnChildScrollUpCallback { _, _ -> !presenter.isAtTop }
            addView(presenter.containerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * The screen's view. The flip feed's refresh layout sits below [topPaddingDp] pixels left for
     * the header above it; the NGL page leaves that space inside its own list.
     */
    val rootView: View = FrameLayout(activity).apply {
        if (refreshLayout != null) {
            setPadding(0, topPaddingDp, 0, 0)
            // The flipping page may cover the space above the feed (the carousel's header).
            clipToPadding = false
            clipChildren = false
            addView(refreshLayout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        feedPage?.let {
            addView(it.contentView(), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    /** The feed shown: the NGL page or the flip pages. */
    private val page: ScrollToTopHandler = feedPage ?: presenter!!

    /** A flip that is under way is "open": the flipping page is drawn over what lies above the feed. */
    private val flipStateListener: (FlipView.FlipState) -> Unit = { state ->
        onFlipOpenStateChanged(state != FlipView.FlipState.IDLE)
    }

    override fun onCreate(savedState: Bundle?) {
        page.onCreate(savedState)
        presenter?.pager?.addOnFlipStateChangedListener(flipStateListener)
        val loadEvents = section.eventBus.events().observeOnMain()
        disposables += loadEvents
                .subscribe { loading = ActiveItemFilter.test(it) }
        refreshLayout?.let {
            disposables += loadEvents.subscribe(RefreshingConsumer(it))
        }
        disposables += loadEvents
                .ofType(Section.FeedLoadResult.ErrorEvent::class.java)
                .subscribe(ErrorEventConsumer(rootView, this))
    }

    override fun onDestroy() {
        for (disposable in disposables) {
            disposable.dispose()
        }
        disposables.clear()
        presenter?.pager?.removeOnFlipStateChangedListener(flipStateListener)
        refreshLayout?.isRefreshing = false
        page.onDestroy()
    }

    override val isAtTop: Boolean
        get() = page.isAtTop

    override val isScrollEnabled: Boolean
        get() = !loading

    override val savedState: Bundle?
        get() = page.savedState

    override val feedItems: List<FeedItem>?
        get() = page.feedItems

    override fun setActive(active: Boolean, fromActivityLifecycle: Boolean) = page.setActive(active, fromActivityLifecycle)

    override fun scrollToTop(scrollTo: Int) = page.scrollToTop(scrollTo)

    override fun markBackground() = page.markBackground()

    override fun returnToTopOfFeed(showUndoSnackbar: Boolean) = page.returnToTopOfFeed(showUndoSnackbar)

    /**
     * The pager model of a screen whose state store is not one: the store's state, with the
     * scroll positions kept for as long as the screen lives.
     */
    private class StorePagerModel(store: SectionStateStore) : SectionPagerModel, SectionStateStore by store {
        private val positions = mutableMapOf<Section, String?>()

        override fun savedPositions(): MutableMap<Section, String?> = positions
    }

    /**
     * What the subsections bar of a section screen keeps while its view is gone: the scroll
     * position of its list, restored when the bar is bound again.
     */
    class SubsectionsBarState {
        var layoutManagerState: Parcelable? = null
    }

    /** What a space's header (SpaceHeaderView) asks of the screen that shows the space. */
    interface Callback {
        /** Opens [section], the space's info section, over the space. */
        fun openSection(section: Section)
    }

    object ActiveItemFilter : Predicate<Section.FeedLoadResult> {
        /**
         * Passes only results whose isCompleted is false, so completed results are filtered out of
         * the stream.
         */
        override fun test(value: Section.FeedLoadResult) = !value.isCompleted
    }

    class RefreshingConsumer(private val refreshLayout: TouchLockSwipeRefreshLayout) : Consumer<Section.FeedLoadResult> {
        override fun accept(sectionItemEvent: Section.FeedLoadResult) {
            // Only LoadingEvent turns the spinner on; DoneEvent and ErrorEvent both turn it off so
            // a failed load never leaves it spinning. Any other event type leaves the current
            // state unchanged.
            when (sectionItemEvent) {
                is Section.FeedLoadResult.LoadingEvent -> refreshLayout.isRefreshing = true
                is Section.FeedLoadResult.DoneEvent, is Section.FeedLoadResult.ErrorEvent -> refreshLayout.isRefreshing = false
                else -> {}
            }
        }
    }

    class ErrorEventConsumer(
            private val view: View,
            private val fragment: SectionFragment
    ) : Consumer<Section.FeedLoadResult.ErrorEvent> {
        override fun accept(errorEvent: Section.FeedLoadResult.ErrorEvent) {
            UiHelper.showSnackbar(
                    view,
                    view.context,
                    R.string.something_wrong_error_message,
                    -1)
            // The snackbar is shown even when error is null; only a non-null error is sent to
            // CrashReporter.
            errorEvent.error?.let {
                CrashReporter.logException(it, "Error occurred during feed processing")
            }
        }
    }
}
