/*
 * Shows the user's followed sections as a grid of tiles, with a search bar, a sort and filter
 * action sheet and, optionally, a second tab listing custom feeds. Sections go from setSections,
 * which can drop the leading cover stories tile, through applyFilter into filteredSections, and
 * then into TocAdapter, which diffs them against what it showed before. The filter text, category
 * and sort order are kept in TocModel: each applyFilter reads the current values and writes the
 * new ones back. Scrolling and layout changes call refreshVisible, which asks SectionUpdater to
 * update tiles near the viewport. Dragging a tile moves it in three lists at once, and the new
 * order is saved to the user's section list only when the tile is dropped.
 */
package app.drawer

import io.reactivex.rxjava3.core.Observable
import app.ads2.ActionSheet
import android.annotation.SuppressLint
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.feed.text.UiUtils
import app.math.ColorUtils
import app.math.StringFormatter
import app.math.observeOnMain
import app.math.subscribeOnIo
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding4.widget.textChanges
import customfeed.CustomFeedPresenter
import dialog.AlertDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ContextMenuPopup
import flipboard.gui.FLChameleonImageView
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.GridSpacingItemDecoration2
import flipboard.gui.SubTabHost
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.SettingsPreferences
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import melsarix.HomeActions
import reorder.ReorderCallback
import app.rx.ApiSubscriber
import app.rx.bindTo
import java.util.concurrent.TimeUnit

/**
 * Acts as a SubTabHost whose view is the inflated TOC layout. The constructor flags choose that
 * layout and decide which buttons, menu items and tabs exist, and navFrom is passed on to every
 * section or custom-feed screen opened from here.
 */
class TocController(
    internal val flipboardActivity: FlipboardActivity,
    internal val model: TocModel,
    showHeader: Boolean,
    internal val overrideOnTileClick: ((Section) -> Unit)? = null,
    showRefreshButton: Boolean = true,
    private val showOverflowMenu: ((View) -> Unit)? = null,
    showFilterButton: Boolean = true,
    private val showRearrangeHint: Boolean = false,
    internal val onDragStateChanged: ((Boolean) -> Unit)? = null,
    internal val showCoverStories: Boolean = false,
    internal val numberOfItemsToLoadPerSection: Int = 3,
    internal val addHomeActions: Boolean = true,
    private val showCustomFeedsTab: Boolean = false,
    internal val navFrom: String = "toc",
) : SubTabHost {
    /**
     * Uses integer division of screen width by the minimum tile width, so 1080 px / 300 px gives 3
     * columns. A result of 0 means the screen is narrower than one tile, and then it falls back to
     * 2 columns on phones and 4 elsewhere.
     */
    private val columnCount: Int = run {
        var columnCount = flipboardActivity.resources.displayMetrics.widthPixels / flipboardActivity.resources.getDimensionPixelSize(R.dimen.tile_min_width)
        if (columnCount == 0) {
            columnCount = if (FlipboardManager.instance.isPhone) 2 else 4
        }
        columnCount
    }
    /**
     * The custom feeds layout wins over the header layout when both flags are set. The view is
     * inflated with no parent, which is what the lint suppression covers.
     */
    @SuppressLint("InflateParams")
    private val root = LayoutInflater.from(flipboardActivity).inflate(
        if (showCustomFeedsTab) R.layout.toc_with_tabs
        else if (showHeader) R.layout.toc_with_header else R.layout.toc, null
    )
    override val view = root
    /**
     * Read lazily; it is both the spacing handed to the grid decoration and the furthest distance
     * the filter bar may slide up.
     */
    internal val filterBarHeight by ViewBindings.lazyDimensionPixelSize(flipboardActivity, R.dimen.toc_filter_bar_height)
    internal val filterBarContainer: View = root.findViewById<View>(R.id.toc_filter_bar_container)!!
    private val searchBar: EditText = root.findViewById<EditText>(R.id.toc_search_bar)!!
    private val filterButton: FLChameleonImageView = root.findViewById<FLChameleonImageView>(R.id.toc_filter_button)!!
    /**
     * The filter button is tinted with this neutral color while category and sort are at their
     * defaults, and with brand red otherwise.
     */
    private val reducedContrastColor = UiUtils.getThemeColor(flipboardActivity, R.attr.buttonReducedContrast)
    private val brandRedColor by ViewBindings.lazyColor(flipboardActivity, R.color.brand_red)
    internal val recyclerView = root.findViewById<RecyclerView>(R.id.toc_recyclerview)
    internal val frameLayout = root.findViewById<FrameLayout>(R.id.toc_frame_layout)
    /**
     * The main grid offers move-to-top and unfollow but not delete; customFeedsAdapter below uses
     * the opposite set.
     */
    private val adapter = TocAdapter(allowMoveToTopOption = true, allowDeleteOption = false, showUnfollowOption = true)
    private val layoutManager = GridLayoutManager(flipboardActivity, columnCount, RecyclerView.VERTICAL, false)
    /**
     * The user's sections after the optional cover stories removal, before any filter; onItemMove
     * reorders it in place during a drag.
     */
    internal val sections = ArrayList<Section>()
    /**
     * What the main adapter was last given; refreshVisible maps grid positions to sections through
     * this list.
     */
    internal val filteredSections = ArrayList<Section>()
    /**
     * Always between -filterBarHeight and 0; it is applied as the filter bar's translationY.
     */
    internal var scrollOffset = 0f

    private val log = FlipLog.create("toc")

    // Custom Feeds tab views
    private val tabFollowing: TextView by lazy { root.findViewById<TextView>(R.id.toc_title_following)!! }
    private val tabCustomFeeds: TextView by lazy { root.findViewById<TextView>(R.id.toc_title_custom_feeds)!! }
    private val tabUnderlineFollowing: View by lazy { root.findViewById<View>(R.id.toc_title_underline_following)!! }
    private val tabUnderlineCustomFeeds: View by lazy { root.findViewById<View>(R.id.toc_title_underline_custom_feeds)!! }
    private val customFeedsRecyclerView: RecyclerView by lazy { root.findViewById<RecyclerView>(R.id.toc_custom_feeds_recyclerview)!! }
    private val customFeedsCreateFab: View by lazy { root.findViewById<View>(R.id.toc_custom_feeds_create_fab)!! }
    private val customFeedsEmptyContainer: View by lazy { root.findViewById<View>(R.id.toc_custom_feeds_empty_container)!! }
    private val customFeedsEmptyCreateButton: View by lazy { root.findViewById<View>(R.id.toc_custom_feeds_empty_create_button)!! }
    private val textPrimaryColor by lazy { UiUtils.getThemeColor(flipboardActivity, R.attr.textPrimary) }
    private val textTertiaryColor by lazy { UiUtils.getThemeColor(flipboardActivity, R.attr.textTertiary) }
    internal val customFeedsAdapter = TocAdapter(allowMoveToTopOption = false, allowDeleteOption = true, showUnfollowOption = false)
    /**
     * Together with customFeedsEmpty this decides which custom feed views are visible; selectTab
     * and setCustomFeedsEmpty apply the same rules, so changing one means changing the other.
     */
    private var followingTabSelected = true
    private var customFeedsEmpty = false

    /**
     * Kotlin runs this after every property declared above it, so the adapters, views and colors
     * used by setSections and applyFilter already exist.
     */
    init {
        if (showCustomFeedsTab) {
            tabFollowing.setOnClickListener { selectTab(true) }
            tabCustomFeeds.setOnClickListener { selectTab(false) }
            customFeedsCreateFab.setOnClickListener {
                CustomFeedPresenter.openCreateCustomFeed(flipboardActivity, navFrom)
            }
            customFeedsEmptyCreateButton.setOnClickListener {
                CustomFeedPresenter.openCreateCustomFeed(flipboardActivity, navFrom)
            }
            customFeedsRecyclerView.layoutManager = GridLayoutManager(flipboardActivity, columnCount, RecyclerView.VERTICAL, false)
            customFeedsRecyclerView.addItemDecoration(GridSpacingItemDecoration2(flipboardActivity, columnCount))
            customFeedsRecyclerView.adapter = customFeedsAdapter
            // The first board load passes false, so tiles are not rebound as if their titles had
            // changed.
            loadCustomFeeds(false)
        } else if (showHeader) {
            val refreshButton = root.findViewById<View>(R.id.toc_refresh_button)
            if (showRefreshButton) {
                refreshButton.setOnClickListener {
                    refreshAll()
                }
            } else {
                refreshButton.setVisibility(View.GONE)
            }
            if (showOverflowMenu != null) {
                val overflowButton = root.findViewById<View>(R.id.toc_overflow_button)
                overflowButton.setVisibility(View.VISIBLE)
                overflowButton.setOnClickListener { showOverflowMenu.invoke(it) }
            }
        }

        // The magnifier gets the same reduced-contrast tint as the idle filter button. Explicit
        // bounds are required because setCompoundDrawables draws with the drawable's current
        // bounds.
        val magnifierDrawable = UiUtils.getDrawable(flipboardActivity, R.drawable.search)
        magnifierDrawable.setColorFilter(ColorUtils.createColorFilter(UiUtils.getThemeColor(flipboardActivity, R.attr.buttonReducedContrast)))
        magnifierDrawable.setBounds(0, 0, magnifierDrawable.intrinsicWidth, magnifierDrawable.intrinsicHeight)
        searchBar.setCompoundDrawables(magnifierDrawable, null, null, null)

        // Waits 500 ms after the last keystroke, so typing "tech" quickly results in one filter
        // pass. Each text filter keeps the stored category and sort and scrolls back to the top.
        searchBar.textChanges().debounce(500L, TimeUnit.MILLISECONDS).observeOnMain().doOnNext { textInput ->
            applyFilter(model.getFilterCategory(), textInput, model.getSortOrder(), true)
        }.subscribe()
        // Returning false lets the EditText go on handling the touch itself; the listener only
        // adds a focus request on press.
        searchBar.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                searchBar.requestFocus()
            }
            false
        }
        // Each menu entry re-runs applyFilter with one dimension changed and the other two taken
        // from the model. The checkmarks reflect the model's values at the moment the sheet opens.
        if (showFilterButton) {
            filterButton.setOnClickListener {
                val menu = ActionSheet.create(flipboardActivity)
                menu.addItem(R.string.sort_toc_tiles_by_my_order, checked = (model.getSortOrder() == SortOrder.USER_DEFINED), callback = {
                    applyFilter(model.getFilterCategory(), model.getFilterText(), SortOrder.USER_DEFINED, true)
                })
                menu.addItem(R.string.sort_toc_tiles_alphabetical, checked = (model.getSortOrder() == SortOrder.ALPHABETICAL), callback = {
                    applyFilter(model.getFilterCategory(), model.getFilterText(), SortOrder.ALPHABETICAL, true)
                })
                menu.addDivider()
                menu.addItem(R.string.all_tiles, checked = (model.getFilterCategory() == FilterCategory.ALL), callback = {
                    applyFilter(FilterCategory.ALL, model.getFilterText(), model.getSortOrder(), true)
                })
                menu.addItem(R.string.sort_toc_tiles_by_just_people, checked = (model.getFilterCategory() == FilterCategory.PROFILES), callback = {
                    applyFilter(FilterCategory.PROFILES, model.getFilterText(), model.getSortOrder(), true)
                })
                menu.addItem(R.string.sort_toc_tiles_by_just_magazines, checked = (model.getFilterCategory() == FilterCategory.MAGAZINES), callback = {
                    applyFilter(FilterCategory.MAGAZINES, model.getFilterText(), model.getSortOrder(), true)
                })
                menu.addItem(R.string.sort_toc_tiles_by_social_sources, checked = (model.getFilterCategory() == FilterCategory.SOCIAL_SOURCES), callback = {
                    applyFilter(FilterCategory.SOCIAL_SOURCES, model.getFilterText(), model.getSortOrder(), true)
                })
                menu.show()
            }
        } else {
            filterButton.visibility = View.GONE
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(GridSpacingItemDecoration(columnCount, filterBarHeight))
        recyclerView.addItemDecoration(GridSpacingItemDecoration2(flipboardActivity, columnCount))
        // The adapter is the reorder listener: canDrag, onItemMove, onItemDropped and
        // onActionStateChanged below are its callbacks.
        val callback = ReorderCallback(adapter, layoutManager, true)
        ItemTouchHelper(callback).attachToRecyclerView(recyclerView)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // 0 is RecyclerView's idle scroll state.
            private var lastState = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Once scrolling settles, the tiles now on screen are refreshed non-interactively.
                if (newState == 0) {
                    refreshVisible(false)
                }
                // The keyboard is hidden only on the change from idle to moving, not on every
                // state change during a fling.
                if (lastState == 0 && newState != 0) {
                    UiUtils.hideKeyboard(this@TocController.recyclerView)
                }
                lastState = newState
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView reports dx and dy of 0 after a layout that changes the visible
                // range, so newly laid-out tiles are refreshed too.
                if (dx == 0 && dy == 0) {
                    refreshVisible(false)
                }
                // Slide the filter bar away with the scroll, but never further than its own height
                scrollOffset = (scrollOffset - dy).coerceIn(-filterBarHeight.toFloat(), 0f)
                // With a bar height of 120: an offset of 0 and dy 50 gives -50, a further dy of
                // 100 clamps to -120, and scrolling back by dy -30 gives -90.
                filterBarContainer.translationY = scrollOffset
            }
        })
        // Fills the grid from the user's current sections without forcing tiles to rebind.
        setSections(FlipboardManager.instance.user.sections, false)
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // On each attach this subscribes to session events that FeedItemTypeFilter
                // accepts. Throttling keeps only the last event in each 300 ms window, and that
                // event is handed to FeedItemConsumer on the main thread.
                UserSession.events()
                    .filter { FeedItemTypeFilter.isSupportedItem(it) }
                    .bindTo(v)
                    .throttleLast(300L, TimeUnit.MILLISECONDS)
                    .observeOnMain()
                    .doOnNext(FeedItemConsumer(this@TocController))
                    .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    /**
     * Records a TOC enter event with the caller's navFrom. A target id other than
     * "tab_custom_feeds" selects the Following tab, and a null id leaves the current tab as it is.
     */
    override fun openSubTab(targetSubTabId: String?, navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).apply {
            set(UsageEvent.CommonEventData.type, "all")
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
        // The hint appears only when the controller allows it and the stored flag is still unset.
        if (showRearrangeHint && !SettingsPreferences.settingsPreferences.getBoolean("has_show_rearrange_hint", false)) {
            // After a one second delay a 6000 ms Snackbar is shown, then the flag is saved so
            // later calls skip the hint. The timer is bound to frameLayout.
            Observable.timer(1L, TimeUnit.SECONDS).observeOnMain().doOnNext {
                Snackbar.make(frameLayout,
                    R.string.toc_rearrange_hint, 6000).show()
                val editor = SettingsPreferences.settingsPreferences.edit().apply {
                    putBoolean("has_show_rearrange_hint", true)
                }
                editor.apply()
            }.bindTo(frameLayout).subscribe()
        }
        if (showCustomFeedsTab) {
            targetSubTabId?.let { selectTab(it != "tab_custom_feeds") }
        }
    }

    override fun close() {}

    /**
     * When the requested tab is not the one showing, this only switches tabs and does not scroll.
     * For example, on Following with "tab_custom_feeds", the first call switches tabs and a second
     * call scrolls the custom feeds list. Without the tab feature, the main grid is scrolled.
     */
    fun scrollToTop(targetSubTabId: String?) {
        val followingSelected = targetSubTabId != "tab_custom_feeds"
        if (showCustomFeedsTab && followingTabSelected != followingSelected) {
            selectTab(followingSelected)
            return
        }
        if (showCustomFeedsTab && !followingTabSelected) {
            customFeedsRecyclerView.smoothScrollToPosition(0)
        } else {
            recyclerView.smoothScrollToPosition(0)
        }
    }

    /**
     * Setting lastUpdateTime to 0 makes the elapsed time in refreshVisible far above ten minutes,
     * so every tile in range is refreshed, as an interactive refresh.
     */
    fun refreshAll() {
        for (section in FlipboardManager.instance.allSections) {
            section.lastUpdateTime = 0L
        }
        refreshVisible(true)
    }

    /**
     * The boards request runs on the IO scheduler, and the mapping and UI work happen on the main
     * thread. updateDrawer is passed to the adapter as titlesChanged. Only a non-empty result
     * starts section updates, and errors go to ApiSubscriber.
     */
    internal fun loadCustomFeeds(updateDrawer: Boolean) {
        FlipboardManager.instance.flapClient.service.getAllBoards()
            .subscribeOnIo()
            .observeOnMain()
            .map { BoardSectionMapper.mapToSections(it) }
            .doOnNext { customFeedsSectionList ->
                customFeedsAdapter.submitSections(customFeedsSectionList, updateDrawer)
                if (customFeedsSectionList.isNotEmpty()) {
                    setCustomFeedsEmpty(false)
                    SectionUpdater.updateSections(customFeedsSectionList, true, false, numberOfItemsToLoadPerSection)
                } else {
                    setCustomFeedsEmpty(true)
                }
            }
            .subscribe(ApiSubscriber())
    }

    /**
     * When Following is selected, all three views are hidden. On the custom feeds tab, an empty
     * result shows only the empty container, and a non-empty one shows the list and the create
     * button.
     */
    internal fun setCustomFeedsEmpty(empty: Boolean) {
        customFeedsEmpty = empty
        customFeedsRecyclerView.visibility = if (empty || followingTabSelected) View.GONE else View.VISIBLE
        customFeedsCreateFab.visibility = if (empty || followingTabSelected) View.GONE else View.VISIBLE
        customFeedsEmptyContainer.visibility = if (!empty || followingTabSelected) View.GONE else View.VISIBLE
    }

    /**
     * frameLayout holds the main grid, so it is visible only on Following. The custom feed views
     * repeat the rules in setCustomFeedsEmpty.
     */
    private fun selectTab(followingSelected: Boolean) {
        followingTabSelected = followingSelected
        tabFollowing.setTextColor(if (followingSelected) textPrimaryColor else textTertiaryColor)
        tabCustomFeeds.setTextColor(if (followingSelected) textTertiaryColor else textPrimaryColor)
        tabUnderlineFollowing.visibility = if (followingSelected) View.VISIBLE else View.GONE
        tabUnderlineCustomFeeds.visibility = if (followingSelected) View.GONE else View.VISIBLE
        frameLayout.visibility = if (followingSelected) View.VISIBLE else View.GONE
        customFeedsRecyclerView.visibility = if (followingSelected || customFeedsEmpty) View.GONE else View.VISIBLE
        customFeedsCreateFab.visibility = if (followingSelected || customFeedsEmpty) View.GONE else View.VISIBLE
        customFeedsEmptyContainer.visibility = if (followingSelected || !customFeedsEmpty) View.GONE else View.VISIBLE
    }

    /**
     * Works on a copy, so the caller's list is never modified. Only index 0 is checked for cover
     * stories. The current model filters are then re-applied without scrolling.
     */
    internal fun setSections(sections: List<Section>, titlesChanged: Boolean) {
        val userSections = ArrayList(sections)
        val firstSection = userSections.firstOrNull()
        if (!showCoverStories && firstSection != null && firstSection.isCoverStories) {
            userSections.removeAt(0)
        }
        this.sections.clear()
        this.sections.addAll(userSections)
        applyFilter(model.getFilterCategory(), model.getFilterText(), model.getSortOrder(), false, titlesChanged)
    }

    /**
     * Rebuilds filteredSections from sections, hands it to the adapter and stores the inputs in
     * the model. Only a non-default category or sort turns the filter button red; search text
     * alone does not.
     */
    internal fun applyFilter(
        filterCategory: FilterCategory,
        filterText: CharSequence,
        sortOrder: SortOrder,
        scrollToTop: Boolean,
        titlesChanged: Boolean = false
    ) {
        filteredSections.clear()

        // With no filter, filteredSections matches sections position for position, and the model
        // is told it is showing all.
        val isNoFilter = filterCategory == FilterCategory.ALL && filterText.isBlank() && sortOrder == SortOrder.USER_DEFINED
        if (isNoFilter) {
            filteredSections.addAll(sections)
        } else {
            val sequence = sections.asSequence()
            val filteredSequence = if (filterCategory == FilterCategory.ALL) sequence else sequence.filter { filterCategory == it.category }
            // Titles must start with the text, ignoring case, so "te" matches "Tech" and
            // "Television" but not "Latest Tech". Sections with a null title are dropped.
            val textfilteredSequence = if (filterText.isNotBlank()) filteredSequence.filter { it.title?.startsWith(filterText, ignoreCase = true) ?: false } else filteredSequence
            // USER_DEFINED keeps the order of sections. ALPHABETICAL sorts with SectionComparator.
            val sortedSequence = if (sortOrder == SortOrder.ALPHABETICAL) textfilteredSequence.sortedWith(SectionComparator()) else textfilteredSequence
            filteredSections.addAll(sortedSequence)
        }
        adapter.submitSections(filteredSections, titlesChanged)
        // Scrolling to the top also brings the filter bar back fully into view.
        if (scrollToTop) {
            recyclerView.scrollToPosition(0)
            scrollOffset = 0f
            filterBarContainer.translationY = scrollOffset
        }
        model.setShowingAll(isNoFilter)
        model.setFilterCategory(filterCategory)
        model.setFilterText(filterText)
        model.setSortOrder(sortOrder)
        filterButton.setDefaultColor(if (filterCategory == FilterCategory.ALL && sortOrder == SortOrder.USER_DEFINED) reducedContrastColor else brandRedColor)
    }

    /**
     * The service is checked first, so a profile or magazine from a service other than "flipboard"
     * counts as SOCIAL_SOURCES. No menu entry selects OTHER, so those sections appear only under
     * ALL.
     */
    private val Section.category: FilterCategory
        get() {
            return if (this.service != "flipboard") {
                FilterCategory.SOCIAL_SOURCES
            } else if (this.isProfile) {
                FilterCategory.PROFILES
            } else if (this.isMagazine) {
                FilterCategory.MAGAZINES
            } else {
                FilterCategory.OTHER
            }
        }

    internal fun refreshVisible(interactive: Boolean) {
        // This runs only while the user has sections. It refreshes visible
        // tiles plus two on each side, clamped to the list.
        if (FlipboardManager.instance.user.hasSections()) {
            // With visible positions 3 to 8 and 20 sections, positions 1 to 10 are considered.
            // With positions 0 to 5 and only 7 sections, the range is clamped to 0 to 6.
            val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
            val numberOfVisibleItems = lastVisiblePosition - firstVisiblePosition + 1
            log.d { "Visible indices: [$firstVisiblePosition, $lastVisiblePosition] | total: $numberOfVisibleItems" }
            if (numberOfVisibleItems != 0) {
                // Indices are read from a snapshot, so the loop always reads the same list it
                // measured lastIndex on.
                val sectionsCopy = ArrayList(filteredSections)
                val firstRefreshPosition = (firstVisiblePosition - 2).coerceAtLeast(0)
                val lastRefreshPosition = (lastVisiblePosition + 2).coerceAtMost(sectionsCopy.lastIndex)
                log.d { "Attempting to refresh sections at indices: $firstRefreshPosition -> $lastRefreshPosition" }
                // An empty list has lastIndex -1, which fails this check, so nothing is refreshed.
                if (lastRefreshPosition >= firstRefreshPosition) {
                    val numberOfThingsToRefresh = 1 + lastRefreshPosition - firstRefreshPosition
                    val sectionsToRefresh = ArrayMap<Int, Section>(numberOfThingsToRefresh)
                    val currentTime = System.currentTimeMillis()
                    for (i in firstRefreshPosition..lastRefreshPosition) {
                        val section = sectionsCopy[i]
                        // Milliseconds since the last update. The limit 10 * 1000 * 60 is 600000
                        // ms, so a section updated 300000 ms ago is skipped unless it is stale.
                        val sectionRefreshFrequency = currentTime - section.lastUpdateTime
                        // Sections updated within the last ten minutes are skipped unless they are stale.
                        if (sectionRefreshFrequency > 10 * 1000 * 60 || section.isStale) {
                            log.d { "Refreshing $i : ${section.title}" }
                            sectionsToRefresh[i] = section
                        } else {
                            log.d { "Skipping $i : ${section.title} (updated ${sectionRefreshFrequency / 1000.0f} seconds ago)" }
                        }
                    }
                    if (!sectionsToRefresh.isEmpty()) {
                        // A non-interactive call, such as one after scrolling, passes true as the
                        // second argument, and an interactive refresh passes false.
                        SectionUpdater.updateSections(sectionsToRefresh.values, !interactive, false, numberOfItemsToLoadPerSection)
                    }
                }
            }
        }
    }

    /**
     * Holds the filter and sort state that applyFilter reads and writes. isRearrangeEnabled
     * controls both dragging and the move-to-top option.
     */
    interface TocModel {
        fun getFilterText(): CharSequence

        fun setFilterText(filterText: CharSequence)

        fun getSortOrder(): SortOrder

        fun setSortOrder(sortOrder: SortOrder)

        fun isRearrangeEnabled(): Boolean

        fun getFilterCategory(): FilterCategory

        fun setFilterCategory(filterCategory: FilterCategory)

        fun setShowingAll(showingAll: Boolean)
    }

    /**
     * Keeps its own items list, separate from the controller's lists, so submitSections can
     * compare old and new contents.
     */
    inner class TocAdapter(
        internal val allowMoveToTopOption: Boolean,
        internal val allowDeleteOption: Boolean,
        internal val showUnfollowOption: Boolean,
    ) : RecyclerView.Adapter<TocAdapter.TileViewHolder>(), ReorderCallback.Listener {
        internal val items: MutableList<Section> = ArrayList()

        inner class TileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            TocGridTile(parent.context)
        ) {
            // Chosen by position modulo 4, so position 5 uses the second placeholder color.
            private val placeholderColors = intArrayOf(
                R.color.toc_tile_placeholder_1,
                R.color.toc_tile_placeholder_2,
                R.color.toc_tile_placeholder_3,
                R.color.toc_tile_placeholder_4
            )
            private val tile: TocGridTile = itemView as TocGridTile
            private val optionsButton: View = tile.findViewById<View>(R.id.toc_grid_tile_options)!!

            init {
                // A caller-supplied click handler replaces the default of launching the section.
                // Tiles with no section ignore the click.
                tile.setOnClickListener {
                    val section = tile.section
                    if (section != null) {
                        val onTileClick = overrideOnTileClick
                        if (onTileClick != null) {
                            onTileClick.invoke(section)
                            return@setOnClickListener
                        }
                        SectionLauncher.fromSection(section).launchSection(flipboardActivity, navFrom)
                    }
                }
            }

            // The image is reset first so a recycled tile does not show the previous section's
            // image. The cover stories tile has no options button.
            fun bind(position: Int) {
                tile.imageView.reset()
                tile.placeholderResId = placeholderColors[position % placeholderColors.size]
                val section = items[position]
                tile.section = section
                optionsButton.setOnClickListener { showOptionsMenu(section, it) }
                optionsButton.setVisibility(if (section.isCoverStories) View.GONE else View.VISIBLE)
            }

            fun showOptionsMenu(section: Section, anchor: View) {
                val popup = ContextMenuPopup(flipboardActivity, anchor)
                // When cover stories is shown it takes position 0 and position 1 is already the
                // top, so the option needs position 2 or higher; otherwise it needs position 1 or
                // higher.
                val canMoveToTop = allowMoveToTopOption && bindingAdapterPosition >= (if (showCoverStories) 2 else 1)
                if (model.isRearrangeEnabled() && canMoveToTop) {
                    popup.addItem(R.string.action_sheet_move_to_top) {
                        // Map the grid position back to the user's section list
                        val fromIndex = if (showCoverStories) bindingAdapterPosition else bindingAdapterPosition + 1
                        // Moves the section to index 1 of the user's list. For example, with cover
                        // stories hidden, grid position 3 moves user index 4.
                        FlipboardManager.instance.user.moveSection(fromIndex, 1, false)
                    }
                }
                if (section.isEditable) {
                    popup.addItem(flipboardActivity.getString(R.string.action_sheet_edit_section_format, section.title)) {
                        CustomFeedPresenter.openEditSection(flipboardActivity, section, navFrom)
                    }
                }
                if (addHomeActions) {
                    HomeActions.addToMenu(popup, flipboardActivity, section, UsageEvent.MethodEventData.overflow_menu, "toc", allowDeleteOption)
                }
                if (showUnfollowOption) {
                    // True only when there is at least one tile besides this one, not counting the
                    // cover stories tile when it is shown.
                    val showConfirm = items.size > if (showCoverStories) 2 else 1
                    popup.addItem(R.string.unfollow_button, showConfirm) {
                        val dialog = AlertDialogFragment()
                        dialog.setTitleRes(R.string.remove_subscription_alert_title)
                        dialog.setMessage(StringFormatter.format(flipboardActivity.getString(R.string.remove_subscription_alert_message), section.title))
                        dialog.setPositiveButtonRes(R.string.unfollow_button)
                        dialog.setNegativeButtonRes(R.string.cancel_button)
                        dialog.setListener(SectionOpenDialogListener(section, this@TocController))
                        dialog.show(flipboardActivity, "unfollow_confirmation")
                    }
                }
                popup.show()
            }
        }

        override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
            holder.bind(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
            return TileViewHolder(parent)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The old items are copied before being replaced so DiffUtil can compare the two lists.
         * titlesChanged marks every kept tile as changed, which rebinds it.
         */
        fun submitSections(newSections: List<Section>, titlesChanged: Boolean) {
            val oldSectionList = items.toMutableList()
            items.clear()
            items.addAll(newSections)
            val diffCallback = SectionDiffCallback(oldSectionList, items, titlesChanged)
            val diffResult = DiffUtil.calculateDiff(diffCallback)
            diffResult.dispatchUpdatesTo(this)
        }

        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            // When cover stories is shown, its tile at position 0 cannot be dragged.
            return model.isRearrangeEnabled() && (!showCoverStories || viewHolder.bindingAdapterPosition > 0)
        }

        /**
         * Grid positions are shifted by one when cover stories is hidden. Dragging from 2 to 5
         * then calls moveSection(3, 6). Dropping a tile back where it started saves nothing.
         */
        override fun onItemDropped(startDragPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            if (startDragPosition != dropPosition) {
                // The hidden cover stories tile still occupies the first slot of the user's list
                val newPosition = if (showCoverStories) startDragPosition else startDragPosition + 1
                val targetPosition = if (showCoverStories) dropPosition else dropPosition + 1
                FlipboardManager.instance.user.moveSection(newPosition, targetPosition, false)
            }
        }

        override fun onActionStateChanged(actionState: Int) {
            // Reports true while a drag or swipe is active and false once it returns to idle.
            onDragStateChanged?.invoke(actionState != ItemTouchHelper.ACTION_STATE_IDLE)
        }

        /**
         * Called at each hover step. The move is applied at the same indices in sections,
         * filteredSections and items, and notifyItemMoved animates it without rebinding. The order
         * is saved only in onItemDropped.
         */
        override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val oldPosition = draggedViewHolder.bindingAdapterPosition
            val targetPosition = hoverOverViewHolder.bindingAdapterPosition
            sections.add(targetPosition, sections.removeAt(oldPosition))
            filteredSections.add(targetPosition, filteredSections.removeAt(oldPosition))
            items.add(targetPosition, items.removeAt(oldPosition))
            notifyItemMoved(oldPosition, targetPosition)
        }
    }

    /**
     * Sections are matched by remoteId. An index outside a list reads as null.
     */
    private class SectionDiffCallback constructor(
        private val oldList: List<Section>,
        private val newList: List<Section>,
        private val titlesChanged: Boolean
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Contents match only for the same section when titles are not flagged as changed.
            return !titlesChanged && areItemsTheSame(oldItemPosition, newItemPosition)
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList.getOrNull(oldItemPosition)?.remoteId == newList.getOrNull(newItemPosition)?.remoteId
        }
    }

    /**
     * USER_DEFINED keeps the user's own order; ALPHABETICAL sorts by title.
     */
    enum class SortOrder {
        USER_DEFINED,
        ALPHABETICAL
    }

    /**
     * ALL disables category filtering; OTHER is what the category getter returns for anything that
     * is not a profile, magazine or non-"flipboard" source.
     */
    enum class FilterCategory {
        ALL,
        PROFILES,
        MAGAZINES,
        SOCIAL_SOURCES,
        OTHER,
    }

    companion object
}
