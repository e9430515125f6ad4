/*
 * Drives the home carousel pager: page 0 shows the user's cover stories, the next pages show the
 * sections passed to setSections, and the last page is always a board creator. setSections
 * rebuilds the page list and calls notifyDataSetChanged, and getItemPosition then moves existing
 * page views to their new index or drops them. A refresh requested before any sections arrive is
 * held until the first non-empty setSections. Scroll callbacks feed the title layout and the board
 * creator with how far the last page has been revealed.
 */
package flipboard.gui.board

import app.ads2.CrashReporter

import app.ads2.SectionStateStore

import app.math.RxUtils.clamp

import app.math.observeOnMain

import app.rx.bindTo

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import app.feed.text.UiUtils

import flipboard.abtest.SearchTopicsOverride

import flipboard.activities.FlipboardActivity

import flipboard.core.R

import flipboard.gui.ViewBindings

import flipboard.io.CacheManager

import flipboard.model.FeedItem

import flipboard.model.Image

import flipboard.model.TopicInfo

import flipboard.model.sectionTitleBus

import flipboard.service.FlipboardManager

import flipboard.service.Section

import flipboard.service.SectionUpdater

import flipboard.space.SectionFragment

import java.util.Locale

import java.util.concurrent.TimeUnit

import ads.reporting.HomeCarouselPager

import ads.reporting.ScrollToTopHandler

import com.trello.rxlifecycle4.android.ActivityEvent

import features.FeatureFlags

class BoardCarouselAdapter(
        private val activity: FlipboardActivity,
        private val model: SectionStateStore,
        private val viewPager: ViewPager,
        private val titleLayout: SlidingTitleLayout,
        private val onScrollPositionChanged: (Float) -> Unit,
        private var onCreateBoardClickListener: (TopicInfo) -> Unit,
        private val onFlipOpenStateChanged: (Boolean) -> Unit
) : PagerAdapter(), ViewPager.OnPageChangeListener, SlidingTitleLayout.TitleSource {
    /**
     * Together with titleBarHeight this sets the top padding of each section page, so content
     * starts below the carousel header and title bar.
     */
    private val headerBottomMargin: Int by ViewBindings.bindDimen(activity, R.dimen.home_carousel_header_bottom_margin)
    private val titleBarHeight: Int by ViewBindings.bindDimen(activity, R.dimen.home_carousel_title_bar_height)


    /**
     * A pager position paired with a saved Bundle. instantiateItem consumes it once, for the page
     * created at that exact position.
     */
    private var pendingState: Pair<Int, Bundle?>? = null
    /**
     * Becomes true only after a non-empty setSections and is never reset, so requestRefresh is
     * deferred only until sections first arrive.
     */
    private var hasSections = false
    private var refreshPending = false
    /**
     * Applied to the current page when it is created and whenever setHeaderVisible changes it.
     */
    private var headerVisible = false

    /**
     * Changed only by onPageSelected. destroyItem and instantiateItem compare page positions
     * against it.
     */
    var currentPosition = 0
        private set
    /**
     * Holds only the user sections, not cover stories, so title-change events for cover stories do
     * not refresh the title strip.
     */
    private var sectionIds: List<String> = emptyList()
    /**
     * For n sections the layout is [cover stories, section 1..n, creator], so the list has n + 2
     * entries.
     */
    private var items: List<CarouselPage> = emptyList()
    private var boardCreator: BoardCreator? = null

    /**
     * Never below 1, because even an empty section list yields the cover-stories page and the
     * creator page.
     */
    val lastPosition: Int get() = getCount() - 1

    val currentPage: BoardCreator? get() = boardCreator

    private val pageFromItem =
            { it: CarouselPage -> (it as? CarouselPage.SectionCarouselPage)?.page }

    private val isPageLoaded =
            { it: ScrollToTopHandler -> it.isLoaded }

    private val sectionOfPage =
            { it: ScrollToTopHandler -> it.section }

    /**
     * Stale means not updated for more than 15 minutes (900,000 ms). A section updated 16 minutes
     * ago is stale; one updated 14 minutes ago is not.
     */
    private val isSectionStale =
            { it: Section -> System.currentTimeMillis() - it.lastUpdateTime > 15 * 60_000 }

    init {
        this.titleLayout.setPager(this.viewPager)
        // Keeps two pages on each side of the current one alive, so destroyItem and
        // instantiateItem only run for pages further away.
        this.viewPager.setOffscreenPageLimit(2)
        this.viewPager.addOnPageChangeListener(this)
        // Fills items with the cover-stories and creator pages before any data arrives, so the
        // pager never sees an empty adapter.
        setSections(emptyList())
        // Title renames for carousel sections rebuild the title strip. The 200 ms debounce merges
        // bursts of renames into one rebuild, and the subscription is tied to the activity's
        // lifecycle.
        sectionTitleBus.events()
                .filter { it.remoteid in sectionIds }
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .doOnNext { titleLayout.setElements(this) }
                .bindTo(activity)
                .subscribe()
        // firstElement ends the subscription after the first DESTROY, so pages are disposed
        // exactly once.
        activity.lifecycle()
                .filter { it == ActivityEvent.DESTROY }
                .doOnNext { destroyAllPages() }
                .firstElement()
                .subscribe()
    }

    fun getCurrentFeedItems(): List<FeedItem>? {
        // Null when the current page is the creator or its section page has not been instantiated.
        return getPageAt(currentPosition)?.feedItems
    }

    fun getItemType(position: Int): String {
        // Unlike getPageAt, this throws for a position outside items.
        return when (items[position]) {
            is CarouselPage.CreatorItem -> "home_carousel_board_creation"
            is CarouselPage.SectionCarouselPage -> "home_carousel_section"
        }
    }


    /**
     * Returns [PagerAdapter.POSITION_NONE] if the [Section] can't be found in the adapter's items;
     * the miss is reported only when [shouldLogErrorIfNotFound] is true.  It is false when
     * called from [getItemPosition].
     */
    fun indexOfSection(
            sectionId: String,
            shouldLogErrorIfNotFound: Boolean = true
    ): Int {
        // A linear scan in which the first matching page wins, so if a section appears twice, the
        // later copy is never returned.
        for ((index, item) in items.withIndex()) {
            if (item is CarouselPage.SectionCarouselPage && item.section.matchesId(sectionId)) {
                return index
            }
        }
        // The report includes both the adapter's pages and the cache's section map, so a mismatch
        // between them can be seen.
        if (shouldLogErrorIfNotFound) {
            CrashReporter.report(
                    RuntimeException("Section not found in Home Carousel"),
                    "Looking for section: $sectionId," +
                            "\nCurrent pages in adapter: $items," +
                            "\nCurrent pages in model: ${CacheManager.currentSectionMap()}"
            )
        }
        return PagerAdapter.POSITION_NONE
    }

    fun getSectionAt(position: Int): Section? {
        // Also throws for an out-of-range position, unlike getPageAt and getSection.
        val item = items[position]
        if (item is CarouselPage.SectionCarouselPage) {
            return item.section
        }
        return null
    }

    fun getPageAt(index: Int): ScrollToTopHandler? {
        val item = items.getOrNull(index)
        return (item as? CarouselPage.SectionCarouselPage)?.page
    }

    fun isLastPosition(pageIndex: Int): Boolean = pageIndex == lastPosition

    fun destroyAllPages() {
        for (item in items) {
            (item as? CarouselPage.SectionCarouselPage)?.page?.onDestroy()
        }
    }

    override fun getTitleCount(): Int = getCount()

    override fun getTitleLogo(position: Int): Image? {
        val item = items[position]
        return if (item is CarouselPage.SectionCarouselPage) {
            val section = item.section
            // In night mode the light logo is used, so it contrasts with the dark background.
            val logo =
                    if (UiUtils.isNightMode(activity)) section.meta.mastheadLogoLight
                    else section.meta.mastheadLogoDark
            return logo
        } else {
            null
        }
    }

    override fun getTitleAvatar(position: Int): Image? {
        val item = items[position]
        return if (item is CarouselPage.SectionCarouselPage) {
            val section = item.section
            return section.meta.mastHeadAvatarLight
        } else {
            null
        }
    }

    fun requestRefresh() {
        // Before sections exist there are no loaded pages to check, so the request is remembered
        // and replayed by setSections.
        if (hasSections) {
            refreshStaleSections()
        } else {
            refreshPending = true
        }
    }

    fun setHeaderVisible(headerVisible: Boolean) {
        this.headerVisible = headerVisible

        // Only the current page is updated. Other pages pick up the flag when instantiated at the
        // current position.
        getPageAt(currentPosition)?.setHeaderVisible(headerVisible, false)
    }

    fun setSections(sectionList: List<Section>) {
        HomeCarouselPager.getPager().log {
            "[setFavorites] ${sectionList.map { it.title }}"
        }
        val items = ArrayList<CarouselPage>(3 + sectionList.size)
        val sidebar = FlipboardManager.instance.user.coverStories
        // Each page gets its position in the list as its index. With two sections, the indices are
        // 0 for cover stories, 1 and 2 for the sections, and 3 for the creator.
        items += CarouselPage.SectionCarouselPage(items.size, sidebar)
        sectionList.forEach { items += CarouselPage.SectionCarouselPage(items.size, it) }
        sectionIds = sectionList.map { it.remoteId }
        items += CarouselPage.CreatorItem(items.size)
        this.items = items

        HomeCarouselPager.getPager().log {
            "               -> $items"
        }

        // The titles are refreshed before notifyDataSetChanged, so the title strip already matches
        // the new count when the pager relayouts.
        this.titleLayout.setElements(this)
        notifyDataSetChanged()

        // An empty list leaves hasSections false, which keeps any refresh request pending.
        if (sectionList.isNotEmpty()) {
            if (this.refreshPending) {
                this.refreshPending = false
                refreshStaleSections()
            }
            this.hasSections = true
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val scrollPositionWithDrag = (position + positionOffset)
        // Stays at 0 until the pager passes the second-to-last page. With 3 sections lastPosition
        // is 4: position 3 with offset 0.5 gives 3.5 − 3 = 0.5, and resting on page 4 gives 1.
        val boundedScrollPositionWithDrag = (scrollPositionWithDrag - (lastPosition - 1f)).coerceAtLeast(0.0f)

        this.titleLayout.updateScroll(
                boundedScrollPositionWithDrag,
                this.boardCreator?.getTextScale() ?: 1.0f,
                this.boardCreator?.getInputOffset() ?: 0.0f
        )
        this.onScrollPositionChanged(boundedScrollPositionWithDrag)
        // The same fraction, clamped to 0..1, tells the board creator how much of it is on screen.
        this.boardCreator?.updateVisibleArea(clamp(scrollPositionWithDrag + 1 - lastPosition, 0.0f, 1.0f))
    }

    override fun getCount(): Int = items.size

    override fun isLastTitle(i: Int): Boolean = isLastPosition(i)

    /**
     * The creator's title depends on the domestic flag and the topic-search override. A section
     * title is upper-cased in the default locale, and a section with no title shows an ellipsis.
     */
    override fun getPageTitle(position: Int): CharSequence = when (
        val item = items[position]
    ) {
        is CarouselPage.CreatorItem -> FlipboardManager.instance.appContext.getString(
                when {
                    FlipboardManager.instance.isDomestic && SearchTopicsOverride.isOverrideB ->
                        R.string.find_your_passion_title_more_topics

                    FlipboardManager.instance.isDomestic ->
                        R.string.find_your_passion_title

                    else ->
                        R.string.find_your_passion_title_intl
                }
        )
        is CarouselPage.SectionCarouselPage -> item.section.title?.uppercase(Locale.getDefault()) ?: "\u2026"
    }

    /**
     * Only the creator title is highlighted, and only for domestic users.
     */
    override fun isHighlightedTitle(i: Int): Boolean = FlipboardManager.instance.isDomestic && isLastPosition(i)

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (obj as View).let {
            it.clearAnimation()
            container.removeView(it)
            val tag = it.tag

            HomeCarouselPager.getPager().log {
                "[destroyItem] $tag : DESTROYED (was at $position)"
            }

            // The view's tag is the CarouselPage set in instantiateItem; that is how the destroyed
            // view is matched back to its item.
            when (tag) {
                is CarouselPage.CreatorItem -> {
                    boardCreator = null
                }

                is CarouselPage.SectionCarouselPage -> {
                    // Destroying the visible page also clears the flip-open state and the
                    // activity's active page, so neither is left pointing at a disposed fragment.
                    if (tag.index == currentPosition) {
                        onFlipOpenStateChanged(false)
                        activity.setActivePage(null)
                    }
                    tag.page?.onDestroy()
                    // Clearing the reference lets getPageAt return null for this item. A later
                    // getItemPosition on a view with no page reports it as removed.
                    tag.page = null
                }
            }
            container.clearDisappearingChildren()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageSelected(position: Int) {
        currentPosition = position
    }

    /**
     * The pager calls this for every live view after notifyDataSetChanged. A new index moves the
     * view, POSITION_UNCHANGED keeps it, and POSITION_NONE makes the pager destroy it and call
     * instantiateItem.
     */
    override fun getItemPosition(obj: Any): Int {
        val tag = (obj as View).tag
        return when (val item = tag as CarouselPage) {
            is CarouselPage.CreatorItem -> {
                // The creator always moves to the new last position. With one more section it
                // moves, for example, from 3 to 4.
                val index = lastPosition
                if (item.index != index) {
                    HomeCarouselPager.getPager().log {
                        "[getItemPosition] $item : ${item.index} -> $index"
                    }
                    item.index = index
                    index
                } else {
                    HomeCarouselPager.getPager().log {
                        "[getItemPosition] $item : UNCHANGED"
                    }
                    PagerAdapter.POSITION_UNCHANGED
                }
            }

            is CarouselPage.SectionCarouselPage -> {
                // A miss is expected here when a section was removed, so no crash report is sent.
                val index = indexOfSection(
                        item.section.remoteId,
                        shouldLogErrorIfNotFound = false
                )
                if (index != PagerAdapter.POSITION_NONE) {
                    val page = item.page
                    // A page built under a different NGL setting is not reused. Returning
                    // POSITION_NONE forces a rebuild with the current setting.
                    if (page != null && page.nglSetting == FeatureFlags.nglSetting) {
                        // If the [SectionCarouselPage.page] differs from what is in the adapter's
                        // item for this position, then we need to reassign it here.
                        (items[index] as CarouselPage.SectionCarouselPage)
                            .let { if (it !== item) it.page = item.page }
                        if (item.index != index) {
                            HomeCarouselPager.getPager().log {
                                "[getItemPosition] $item : ${item.index} -> $index"
                            }
                            // The item's index is updated so that destroyItem's comparison with
                            // currentPosition uses its new place.
                            item.index = index
                            index
                        } else {
                            HomeCarouselPager.getPager().log {
                                "[getItemPosition] $item : UNCHANGED"
                            }
                            PagerAdapter.POSITION_UNCHANGED
                        }
                    } else {
                        HomeCarouselPager.getPager().log {
                            "[getItemPosition] $item : REMOVED (disposing page view because NGL setting was modified)"
                        }
                        PagerAdapter.POSITION_NONE
                    }
                } else {
                    HomeCarouselPager.getPager().log {
                        "[getItemPosition] $item : REMOVED"
                    }
                    PagerAdapter.POSITION_NONE
                }
            }
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = items[position]
        val itemView = when (item) {
            is CarouselPage.CreatorItem -> {
                // Each instantiation builds a new creator. The previous one was dropped in
                // destroyItem.
                val boardCreator = BoardCreator(
                        activity = activity,
                        onCreateBoard = onCreateBoardClickListener,
                )
                // The FrameLayout wrapper carries the tag that destroyItem and getItemPosition
                // read back.
                FrameLayout(container.context).also { root ->
                    root.tag = item
                    root.addView(boardCreator.getRootView())
                    container.addView(root)
                    this.boardCreator = boardCreator
                }
            }

            is CarouselPage.SectionCarouselPage -> {
                // The pending state is consumed only by the page it was saved for.
                val savedState = pendingState?.takeIf { it.first == position }?.let {
                    // Clearing the state here means a later page at the same position starts
                    // fresh.
                    pendingState = null
                    it.second
                }
                val page = SectionFragment(
                        activity,
                        model,
                        item.section,
                        "home_carousel",
                        isStandalone = false,
                        useBoardCard = true,
                        topPaddingDp = headerBottomMargin + titleBarHeight,
                        showsHeader = false,
                        onFlipOpenStateChanged = onFlipOpenStateChanged
                )
                // The fragment is created with the saved state before its view is added to the
                // container.
                page.onCreate(savedState)
                // The page's section loads when nothing is loaded yet or its items went stale.
                SectionUpdater.update(item.section, false, false)
                // Stored on the item so getPageAt, refreshes and destroyItem can reach the page.
                item.page = page
                page.rootView.tag = item
                container.addView(page.rootView)

                val view = page.rootView
                // Only the current page gets the stored header state, without animation.
                if (position == currentPosition) {
                    page.setHeaderVisible(headerVisible = headerVisible, animate = false)
                }

                view
            }
        }
        HomeCarouselPager.getPager().log {
            "[instantiateItem] $item : NEW (added at $position)"
        }
        return itemView
    }

    /**
     * instantiateItem returns the page view itself as the key, so identity comparison is enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj


    fun setPendingState(value: Pair<Int, Bundle?>?) {
        pendingState = value
    }

    // The names the home carousel uses for the members above.

    fun setRestoredPresenterState(state: Pair<Int, Bundle>?) = setPendingState(state)

    fun getPresenter(position: Int): ScrollToTopHandler? = getPageAt(position)

    fun currentPosition(): Int = currentPosition

    /** The board creator is always the last page. */
    fun createBoardPosition(): Int = lastPosition

    fun createBoardPage(): BoardCreator? = boardCreator

    /** The section of the page at [position]; null for the board creator or a position out of range. */
    fun getSection(position: Int): Section? = (items.getOrNull(position) as? CarouselPage.SectionCarouselPage)?.section

    fun getPosition(sectionId: String, shouldLogErrorIfNotFound: Boolean = true): Int =
        indexOfSection(sectionId, shouldLogErrorIfNotFound)

    /** Back in the app: sections that went stale meanwhile are refreshed. */
    fun onActivityResumed() = requestRefresh()

    /** The carousel became (or stopped being) the page the user sees: its current page follows. */
    fun setVisibleToUser(visible: Boolean) {
        // Only the current page is switched; neighbouring pages kept offscreen are left unchanged.
        getPageAt(currentPosition)?.setActive(visible, false)
    }

    private fun updateSections(list: List<Section>) {
        SectionUpdater.refresh(
                list,
                true,
                false
        )
    }

    private fun refreshStaleSections() {
        // Only pages that are instantiated and loaded are checked. Cover stories is included,
        // since it is also a section page.
        val staleSections = items.asSequence()
                .mapNotNull(pageFromItem)
                .filter(isPageLoaded)
                .mapNotNull(sectionOfPage)
                .filter(isSectionStale)
                .toList()
        if (staleSections.isNotEmpty()) {
            // Posting defers the update to a later pass of the main thread's message loop, outside
            // any ongoing pager callback.
            viewPager.post { updateSections(staleSections) }
        }
    }
}
