/*
 * Displays the user's view history as a paged list below a search header, with an empty state when
 * nothing matches. Search text goes into a state flow, and each new value starts a fresh pager
 * over the history database. The pages are cached in the view model scope and handed to the
 * adapter from the activity's lifecycle scope. The adapter's load states drive the refresh spinner
 * and the empty state, and settled scrolls report the visible items to the section's usage
 * tracker.
 */
package flipboard.history

import app.math.AnalyticsSession
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rx.bindTo
import flipboard.activities.FlipboardActivity
import flipboard.core.AppResources
import flipboard.gui.EmptyStateListLayout
import flipboard.gui.section.SectionUsageTracker
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads2.ActionHandler
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import ads.reporting.SectionScrollPresenter
import sections.LoadingItemHolder
import sections.SearchHeaderView
import sections.SectionsViewModel
import sections.ViewHistoryPagingSource
import app.feed.text.UiUtils

class ViewHistoryPresenter(
    activity: FlipboardActivity,
    section: Section,
    model: SectionsViewModel,
    navFrom: String
) : SectionScrollPresenter(section, model, navFrom) {

    private val database = ViewHistoryDatabase.getInstance()
    /**
     * The back button finishes the activity, the clear button opens the clear-history dialog, text
     * changes go to handleSearch, and opening search tags the usage state.
     */
    private val searchHeader = SearchHeaderView(activity).also {
        it.titleView.text = section.displayTitle
        it.setOnClickBack { activity.finish() }
        it.clearButton.setOnClickListener(::onClearClicked)
        it.setSearchTextChangedCallback(::handleSearch)
        it.setSearchModeToggled(::searchModeToggled)
    }

    private val sectionView = EmptyStateListLayout(activity)
    private val pageWrapper = sectionView.getActivePageRecyclerViewWrapper()
    private val container = LinearLayout(activity).apply {
        setBackgroundColor(
            UiUtils.resolveThemeColor(
                activity,
                AppResources.attr.backgroundDefault
            )
        )
        orientation = LinearLayout.VERTICAL
        addView(searchHeader, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        addView(sectionView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    }

    private val pendingLoads = LoadingItemHolder()
    private val itemFactory = ActionHandler(activity, null, section, null, model, null, null, "layout", null)
    private val dividerDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL).apply {
        setDrawable(UiUtils.getDrawableNonNull(activity, AppResources.drawable.list_divider))
    }

    override val layoutManager = LinearLayoutManager(activity)
    private val feedState = SectionUsageTracker(true)

    private val adapter = ViewHistoryAdapter(itemFactory, layoutManager, section)

    override val recyclerView: RecyclerView = pageWrapper.recyclerView.also {
        it.layoutManager = layoutManager
        it.adapter = adapter
        it.addItemDecoration(dividerDecoration)
    }

    private var query = ""
    /**
     * A StateFlow emits its current value at once, so the first pager is built with a null query;
     * later values come only from handleSearch.
     */
    private val searchQueryFlow = MutableStateFlow<String?>(null)

    private fun handleLoadStates(loadStates: CombinedLoadStates) {
        // Only the refresh state is checked; once it stops loading, whether it succeeded or
        // failed, the spinner stops and the empty state follows whether the adapter's snapshot
        // holds any items.
        if (loadStates.refresh is LoadState.Loading) {
            pageWrapper.swipeRefreshLayout.isRefreshing = true
        } else {
            pageWrapper.swipeRefreshLayout.isRefreshing = false
            sectionView.setEmptyState(adapter.snapshot().items.isEmpty())
        }
    }

    // A new pager is started for every search query change.
    private val pagedItems: Flow<PagingData<ViewHistoryEntity>> = searchQueryFlow
        .flatMapLatest { Pager(PagingConfig(10)) { ViewHistoryPagingSource(database.viewHistoryDao(), it) }.flow }
        .cachedIn(model.viewModelScope)

    init {
        // Pull-to-refresh gestures are turned off, but the spinner is still set in code to show
        // loading progress.
        pageWrapper.swipeRefreshLayout.isEnabled = false
        activity.lifecycleScope.launch {
            // collectLatest drops an unfinished submitData when a newer PagingData arrives, so
            // results from an old query do not overwrite the new one.
            pagedItems.collectLatest { adapter.submitData(it) }
        }
        adapter.addLoadStateListener { handleLoadStates(it) }
    }

    private fun onClearClicked(v: View) {
        ViewHistoryHelper.showClearHistoryDialog(v.context, database) {
            // The empty state is shown as soon as the dialog reports clearing; the adapter is not
            // refreshed here.
            sectionView.setEmptyState(true)
        }
    }

    private fun handleSearch(searchString: String?) {
        // Null counts as an empty query. Sending the same text twice, for example "news" then
        // "news", does not restart the pager.
        val query = searchString ?: ""
        if (query != this.query) {
            this.query = query
            searchQueryFlow.value = query
        }
    }

    private fun searchModeToggled(isVisible: Boolean) {
        if (isVisible) {
            // Closing search leaves the filter as it is, because only the opening case is handled
            // here.
            createState().filter = UsageEvent.Filter.search_history
        }
    }

    fun isSearchShown() = searchHeader.isSearchActive()

    override val contentView get() = container

    override val feedItems get() = adapter.getVisibleItems().map { it.validItem.legacyItem }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pageWrapper.attachListeners()

        // Null becomes "", which equals the starting query, so this call emits nothing new.
        handleSearch(null)

        // The spinner is shown before the first load state arrives; handleLoadStates turns it off
        // later.
        pageWrapper.swipeRefreshLayout.isRefreshing = true

        disposables.add(
            AnalyticsSession.events()
                .filter { it is AnalyticsSession.Event.Resumed }
                .doOnNext {
                    // When the app resumes, the section view is logged again only if this
                    // section's tracker is paused.
                    if (model.sectionViews[section]?.isPaused == true) {
                        model.sectionViews[section]?.logSectionViewed(section, navFrom)
                    }
                }.bindTo(recyclerView).subscribe()
        )
    }

    override fun createState() = feedState

    override fun onScrollSettled() {
        val visibleItems = adapter.getVisibleItems()

        val tracker = model.sectionViews[section]
        // When the model has no current section id, navFrom is used as the source for the
        // visible-item update.
        tracker?.updateVisibleItems(visibleItems.map { it.validItem.legacyItem }, section, model.currentSectionId ?: navFrom)

        // The loading placeholder can only be visible at the bottom of the list, so seeing it
        // marks the feed end as reached.
        if (visibleItems.contains(pendingLoads.loadingItem())) {
            model.sectionViews[section]?.reachedEndOfFeed = true
        }
    }
}
