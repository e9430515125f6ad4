/*
 * A plain class, not a View, that builds the search screen in code and hands out rootView. Its
 * four pages overlap in pageContainer, and only showContentPageFor switches between them. Typing
 * runs onQueryTextChanged, which debounces a topic typeahead request. The keyboard's search key, a
 * tapped suggestion, setQuery and keyword results all go through performSearch, which cancels
 * pending work, saves the query to recent searches and asks for every category.
 * showSearchResultsFor fills the tabs of SearchPagerAdapter and starts the story feed. The adapter
 * gets function objects wrapping this view, matching public methods such as seeMoreSearch,
 * reachEndOfList and handleOnItemClicked.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.reflect.TypeToken
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.section.SectionLauncher
import flipboard.json.Json
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPreferences
import app.feed.data.ValidItem
import app.feed.text.PreferenceDelegates
import app.feed.text.UiUtils
import app.math.RxUtils
import app.rx.LifecycleBinder
import flipboard.model.FeedItem
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * The search screen: a search bar over one of four pages. With an empty query it shows the
 * recent and trending searches; while typing, the typeahead suggestions; after a search, the
 * results in tabs (top, articles, social, topics, magazines, people); and a spinner while a
 * search runs. Tapping a result opens its section. Used by SearchPhoneActivity and by the explore
 * tab (SearchController).
 *
 * onBack is called by the bar's back arrow; when it is null the arrow finishes the activity.
 */
class SearchResultsView(
    private val context: Context,
    initialSearch: String?,
    private val isTablet: Boolean,
    private val onBack: (() -> Unit)?
) {
    /**
     * Which page fills pageContainer. showContentPageFor maps each value to visibilities, and
     * TYPEAHEAD can fall back to the results or the suggestions.
     */
    enum class ContentPage {
        SUGGESTIONS,
        TYPEAHEAD,
        LOADING,
        SEARCH_RESULTS
    }

    val rootView: LinearLayout = LinearLayout(context)
    private val searchField = EditText(context)
    private val clearButton = ImageView(context)
    /**
     * Holds all four pages at full size, so visibility alone decides which one is seen.
     */
    private val pageContainer = FrameLayout(context)

    private val suggestionsView = SearchSuggestionsView(context, ::onSuggestionClicked)
    private val typeaheadView = TypeaheadView(context, ::onSuggestionClicked)
    private val loadingView = FLBusyView(context)
    private val resultsView = LinearLayout(context)
    private val tabLayout = TabLayout(context)
    private val viewPager = ViewPager(context)
    private val tabAdapter = SearchPagerAdapter(
        context,
        SeeMoreSearchFunction(this),
        SeeMoreNavigateFunction(this),
        SeeMoreSocialFunction(this),
        HandleItemClickedFunction(this),
        HandleSocialMoreItemClickedFunction(this),
        ReachEndOfListFunction(this)
    )

    /** What the user typed, which may differ from the query run (a tapped suggestion). */
    private var userInput = ""
    /** The query of the search whose results are shown. */
    private var queryText = ""
    /**
     * Set when a full search starts; the elapsed times in analytics and in result taps are
     * measured from it.
     */
    private var searchStartTime = 0L
    /**
     * Reset at each story fetch and read through getSectionLoadTime.
     */
    private var sectionLoadTime = 0L
    /**
     * When true, reachEndOfList fetches the first story page again while the story tab holds no
     * posts.
     */
    private var autoLoadSection = false
    /**
     * The section whose feed fills the story tab; reachEndOfList does nothing until loadStories
     * sets it.
     */
    private var storySection: Section? = null
    /**
     * Each running request is kept so that a newer one of its kind can dispose it first.
     */
    private var storyLoad: Disposable? = null
    private var searchRequest: Disposable? = null
    private var typeaheadRequest: Disposable? = null
    /**
     * See-more requests can run side by side, and a new search clears them all.
     */
    private val seeMoreRequests = CompositeDisposable()
    /**
     * True while a typeahead request waits or runs; set back to false when a request is cancelled,
     * fails, or gives way to a full search. The same reference is handed to
     * SearchResponseConsumer.
     */
    private val typeaheadPending = AtomicReference<Boolean?>(false)
    /** Set while the field's text is changed by code, so no typeahead request is made for it. */
    private var settingText = false

    init {
        rootView.orientation = LinearLayout.VERTICAL
        rootView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        rootView.addView(buildSearchBar(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 gives the page container all the height below the search bar.
        rootView.addView(pageContainer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        resultsView.orientation = LinearLayout.VERTICAL
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        resultsView.addView(tabLayout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // A generated id makes the pager's id unique, which the view system needs to save and
        // restore its state.
        viewPager.id = View.generateViewId()
        viewPager.adapter = tabAdapter
        // setupWithViewPager makes one tab per adapter page and keeps the selected tab and the
        // current page in step.
        tabLayout.setupWithViewPager(viewPager)
        resultsView.addView(viewPager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        val match = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        pageContainer.addView(suggestionsView.recyclerView, FrameLayout.LayoutParams(match))
        pageContainer.addView(typeaheadView.recyclerView, FrameLayout.LayoutParams(match))
        pageContainer.addView(resultsView, FrameLayout.LayoutParams(match))
        // Children added later are drawn on top, so the spinner, added last and centered, sits
        // over any page.
        pageContainer.addView(loadingView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // Each new screen starts the shared analytics state at idle.
        SearchAnalytics.stateSubject.onNext(SearchAnalytics.SearchState.IdleState())
        if (!initialSearch.isNullOrBlank()) {
            // An initial query skips the suggestions page and runs at once, as both the query and
            // the user's input.
            performSearch(initialSearch, initialSearch, "initial_search")
        } else {
            showContentPageFor(ContentPage.SUGGESTIONS)
            searchField.requestFocus()
        }
    }

    private fun buildSearchBar(): View {
        val bar = LinearLayout(context)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.CENTER_VERTICAL
        val padding = context.resources.getDimensionPixelSize(R.dimen.item_space)
        bar.setPadding(padding, padding, padding, padding)

        val backButton = ImageView(context)
        backButton.setImageResource(R.drawable.ic_arrow_back)
        backButton.contentDescription = context.getString(R.string.cancel_button)
        backButton.setOnClickListener {
            UiUtils.hideKeyboard(searchField)
            // Read into a local so the null check and the call see the same value. Without onBack
            // the arrow finishes the activity when the context is one, and otherwise only hides
            // the keyboard.
            val back = onBack
            if (back != null) back() else (context as? Activity)?.finish()
        }
        bar.addView(backButton)

        searchField.setSingleLine()
        searchField.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchField.hint = context.getString(R.string.explore_page_name)
        searchField.setOnEditorActionListener(::onEditorAction)
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit comes through here, including performSearch's own setText;
                // settingText tells the two apart.
                onQueryTextChanged(s?.toString() ?: "")
            }
        })
        bar.addView(searchField, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        clearButton.setImageResource(R.drawable.icon_clear)
        clearButton.contentDescription = context.getString(R.string.cd_clear_search_text)
        clearButton.visibility = View.GONE
        clearButton.setOnClickListener {
            // Emptying the field runs onQueryTextChanged with "", which shows the suggestions page
            // again.
            searchField.setText("")
            searchField.requestFocus()
            SearchAnalytics.trackInteract(queryText, userInput, "clear_search_text")
        }
        bar.addView(clearButton)
        return bar
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Trimmed, so a field of spaces is not searched. Returning false lets the keyboard handle
        // the action itself.
        val text = searchField.text.toString().trim()
        if (text.isEmpty()) {
            return false
        }
        performSearch(text, text, "keyboard_search")
        return true
    }

    private fun onSuggestionClicked(query: String, searchType: String) {
        // The field's current text, not the suggestion, is passed as the input, so analytics
        // record both what was typed and what was chosen.
        performSearch(query, searchField.text.toString(), searchType)
    }

    /**
     * Each change of the typed text asks for typeahead suggestions, 300 ms after the last key; an
     * emptied field goes back to the recent and trending searches.
     */
    private fun onQueryTextChanged(text: String) {
        // The clear button follows the raw text before the settingText check, so programmatic
        // changes update it as well.
        clearButton.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        if (settingText) {
            return
        }
        userInput = text
        // The previous request is disposed on every change, so only the latest change's timer
        // survives; this gives the 300 ms debounce.
        typeaheadRequest?.dispose()
        val query = text.trim()
        if (query.isEmpty()) {
            typeaheadPending.set(false)
            showContentPageFor(ContentPage.SUGGESTIONS)
            return
        }
        typeaheadPending.set(true)
        // The timer is part of the chain, so disposing the request also stops the wait. An error
        // only clears the pending flag and leaves the current page as it is.
        typeaheadRequest = LifecycleBinder.bind(
            RxUtils.observeOnMain(
                io.reactivex.rxjava3.core.Observable.timer(300, TimeUnit.MILLISECONDS)
                    .flatMap { FlipboardManager.instance.flapClient.searchSectionsByType(query, SearchResultItem.FEED_TYPE_TOPIC) }
            ),
            rootView
        ).subscribe(SearchResponseConsumer(query, this, typeaheadPending)) { typeaheadPending.set(false) }
    }

    /**
     * Runs a full search for query: remembers it among the recent searches, shows the spinner and
     * asks for the results of every category (and, with story search on, loads the articles).
     */
    fun performSearch(query: String, input: String, searchType: String) {
        // Blank queries are ignored, so callers may pass raw text.
        val trimmed = query.trim()
        if (trimmed.isEmpty()) {
            return
        }
        // Every earlier request is dropped first, so a late typeahead, search or see-more answer
        // cannot overwrite this search's page.
        typeaheadRequest?.dispose()
        typeaheadPending.set(false)
        searchRequest?.dispose()
        seeMoreRequests.clear()
        UiUtils.hideKeyboard(searchField)
        // settingText brackets setText, so the text change it causes starts no typeahead for the
        // query itself.
        settingText = true
        searchField.setText(trimmed)
        searchField.setSelection(trimmed.length)
        settingText = false
        userInput = input
        queryText = trimmed
        // Saved before the request, so a search that fails still shows among the recent searches.
        saveRecentSearch(trimmed)
        SearchAnalytics.trackInteract(trimmed, input, searchType)
        SearchAnalytics.stateSubject.onNext(SearchAnalytics.SearchState.LoadingState())
        showContentPageFor(ContentPage.LOADING)

        searchStartTime = System.currentTimeMillis()
        // The query is URL-encoded: "new york" gives "search/new+york".
        val sectionId = storySectionIdFor(trimmed)
        // On error the results page is shown with no categories, so every tab gets a loading row.
        // The private overload is called with track false, so trackReceive runs only once, with
        // status 0.
        searchRequest = LifecycleBinder.bind(FlipboardManager.instance.flapClient.searchAllCategories(trimmed), rootView)
            .subscribe(CategoriesConsumer(searchStartTime, this, trimmed, sectionId)) {
                SearchAnalytics.trackReceive(trimmed, input, 0, "main_search", 0, "main_search", System.currentTimeMillis() - searchStartTime, 0)
                showSearchResultsFor(trimmed, input, System.currentTimeMillis() - searchStartTime, sectionId, emptyList(), false)
                showContentPageFor(ContentPage.SEARCH_RESULTS)
            }
    }

    /** Sets the query (null or blank: back to the suggestions) and searches for it. */
    fun setQuery(query: String?) {
        // A null or blank query only empties the field, which shows the suggestions through
        // onQueryTextChanged; a running search is left going.
        if (query.isNullOrBlank()) {
            searchField.setText("")
        } else {
            performSearch(query, query, "set_query")
        }
    }

    fun getUserInput(): String = userInput

    fun getQueryTextFor(): String = queryText

    fun getSectionLoadTime(): Long = sectionLoadTime

    fun setAutoLoadSection(autoLoad: Boolean) {
        autoLoadSection = autoLoad
    }

    fun getTabAdapter(): SearchPagerAdapter = tabAdapter

    /**
     * Each call sets all four visibilities, so two pages are never shown at once.
     */
    fun showContentPageFor(page: ContentPage) {
        suggestionsView.recyclerView.visibility = if (page == ContentPage.SUGGESTIONS) View.VISIBLE else View.GONE
        // A typeahead answer that comes after the search was run does not hide the results.
        val showTypeahead = page == ContentPage.TYPEAHEAD && searchField.text.isNotBlank() && searchField.text.toString().trim() != queryText
        typeaheadView.recyclerView.visibility = if (showTypeahead) View.VISIBLE else View.GONE
        loadingView.visibility = if (page == ContentPage.LOADING) View.VISIBLE else View.GONE
        // A suppressed typeahead page falls back to the results once a search has run; with field
        // "cats" and queryText "cats", the results stay. Without a search it falls back to the
        // suggestions below.
        resultsView.visibility = if (page == ContentPage.SEARCH_RESULTS || (page == ContentPage.TYPEAHEAD && !showTypeahead && queryText.isNotEmpty())) View.VISIBLE else View.GONE
        if (page == ContentPage.TYPEAHEAD && !showTypeahead && queryText.isEmpty()) {
            suggestionsView.recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Fills the tabs with the categories found: the top tab shows each category's first results
     * under its title, with a "see all" row that opens the category's tab; each category tab
     * shows all its results. Categories are ordered by their list weight, results by their weight.
     */
    fun showSearchResultsFor(query: String, userInput: String, elapsed: Long, sectionId: String, categories: List<SearchResultCategory>) {
        // This public form always tracks; the error path of performSearch calls the private one
        // with track false.
        showSearchResultsFor(query, userInput, elapsed, sectionId, categories, true)
    }

    private fun showSearchResultsFor(query: String, userInput: String, elapsed: Long, sectionId: String, categories: List<SearchResultCategory>, track: Boolean) {
        queryText = query
        // Empty categories are dropped before sorting because the comparator looks at each
        // category's first result.
        val nonEmpty = categories.filter { !it.searchResultItems.isNullOrEmpty() }
            .sortedWith { c1, c2 -> CategoryListWeightComparator().compare(c1.searchResultItems.first(), c2.searchResultItems.first()) }

        val topItems = mutableListOf<SearchListItem>()
        val itemsByTab = HashMap<Int, MutableList<SearchListItem>>()
        var resultCount = 0
        for (category in nonEmpty) {
            // A category without a key is skipped, and its results are not counted.
            val categoryKey = category.category ?: continue
            val results = category.searchResultItems.sortedWith(CategoryWeightComparator())
            resultCount += results.size
            val title = results.first().categoryTitle ?: categoryKey
            // A key with no tab of its own is treated as a social service, and its results go
            // under the social tab.
            val social = tabAdapter.positionOfCategory(categoryKey) < 0
            val tabPosition = tabAdapter.positionOfCategory(if (social) "social" else categoryKey)

            // The header's second argument is false only for the first header in the list.
            topItems += SectionHeaderItem(title, topItems.isNotEmpty())
            // The top tab shows at most 3 results per category, so a category of 7 shows 3 and
            // then its see-all row.
            topItems += results.take(TOP_TAB_RESULTS_PER_CATEGORY).map(::listItemFor)
            if (social) {
                // A social category always gets a more row on the top tab, whatever its size.
                topItems += MoreResultsItem(categoryKey, title, categoryKey, true, categoryKey)
            } else if (results.size > TOP_TAB_RESULTS_PER_CATEGORY && tabPosition >= 0) {
                topItems += CategoryHeaderItem(categoryKey, title)
            }

            // A category with no tab, and no social tab to fall back on, appears only on the top
            // tab.
            if (tabPosition >= 0) {
                // Several social services share one tab list, each under its own header.
                val tabItems = itemsByTab.getOrPut(tabPosition) { mutableListOf() }
                tabItems += SectionHeaderItem(title, tabItems.isNotEmpty())
                tabItems += results.map(::listItemFor)
                // A tab offers more results from 5 results up, so a category of 4 gets no more
                // row.
                if (results.size >= SEE_MORE_MIN_RESULTS) {
                    tabItems += MoreResultsItem(categoryKey, title, categoryKey, social, if (social) categoryKey else null)
                }
            }
        }

        // A tab with nothing found shows a loading row rather than an empty list.
        tabAdapter.setTabItems(0, if (topItems.isEmpty()) listOf(SearchLoadingItem()) else topItems)
        for (position in 1 until tabAdapter.count) {
            tabAdapter.setTabItems(position, itemsByTab[position] ?: listOf(SearchLoadingItem()))
        }
        // Every new result set opens on the top tab.
        viewPager.currentItem = 0

        // The article feed is loaded only when the adapter has a story tab.
        val storyTab = tabAdapter.positionOfCategory("story")
        if (storyTab >= 0) {
            loadStories(sectionId, storyTab)
        }
        if (track) {
            SearchAnalytics.trackReceive(query, userInput, resultCount, "main_search", if (topItems.isEmpty()) 0 else 1, "main_search", elapsed, 1)
        }
        SearchAnalytics.stateSubject.onNext(SearchAnalytics.SearchState.IdleState())
    }

    private fun listItemFor(item: SearchResultItem): SearchListItem {
        return when {
            // The order of the checks matters: an item that is both a topic and a magazine is
            // shown as a topic.
            item.isTopic -> SearchResultListItem(item)
            item.isMagazine -> TopResultItem(item)
            else -> ResultItem(item)
        }
    }

    /** Starts loading the articles found for the query into the story tab. */
    private fun loadStories(sectionId: String, storyTab: Int) {
        storyLoad?.dispose()
        val user = FlipboardManager.instance.user
        // Reuses the user's section with that id when there is one; otherwise it creates a
        // keyword-search section titled with queryText and adds it as pending.
        val section = user.findSectionByRemoteId(sectionId) ?: Section(sectionId, SearchResultItem.FEED_TYPE_KEYWORD_SEARCH, queryText, "flipboard", null, false).also { user.addPendingSection(it) }
        storySection = section
        // A divider row stands in for the posts while the first page loads.
        tabAdapter.setTabItems(storyTab, listOf(SearchDividerItem()))
        fetchStories(section, storyTab, false)
    }

    private fun fetchStories(section: Section, storyTab: Int, loadMore: Boolean) {
        // The previous stream is disposed first, so two loads never feed the same tab at once.
        storyLoad?.dispose()
        sectionLoadTime = System.currentTimeMillis()
        val feedList = mutableListOf<ValidItem<FeedItem>>()
        // The stream ends itself at the first done or error event. feedList is a new list for each
        // fetch and is handed to SectionEventConsumer.
        storyLoad = LifecycleBinder.bind(RxUtils.observeOnMain(section.eventBus.events()), rootView)
            .filter(SectionEventFilter)
            .takeUntil { it is Section.FeedLoadResult.DoneEvent || it is Section.FeedLoadResult.ErrorEvent }
            .subscribe(SectionEventConsumer(feedList, this, storyTab, section))
        // The refresh starts only after the subscription exists, so the load's events find a
        // subscriber.
        section.refreshSection(false, loadMore)
    }

    /**
     * Replaces the placeholder at position of tab index with moreItems.
     */
    fun appendMoreItemsFor(moreItems: List<SearchListItem>, index: Int, position: Int) {
        tabAdapter.insertTabItems(index, moreItems, position)
    }

    /**
     * The end of the articles list was shown: loads the next page of articles, or retries the
     * first one when it failed.
     */
    fun reachEndOfList() {
        // Nothing happens before loadStories, without a story tab, or while a load runs, so
        // repeated end-of-list calls never start extra fetches.
        val section = storySection ?: return
        val storyTab = tabAdapter.positionOfCategory("story")
        if (storyTab < 0 || section.isLoading) {
            return
        }
        val items = tabAdapter.getTabItems()[storyTab]
        // With autoLoadSection on and no posts yet, for example after a failed first load, the tab
        // is reset to a divider and page one is fetched again.
        if (autoLoadSection && items.none { it is SectionPostListItem }) {
            tabAdapter.setTabItems(storyTab, listOf(SearchDividerItem()))
            fetchStories(section, storyTab, false)
        } else if (!section.isEndOfFeed && items.lastOrNull() is SectionPostListItem) {
            // Otherwise, when the feed has more and the list ends in a post, a divider is appended
            // after the posts and the next page is fetched.
            tabAdapter.setTabItems(storyTab, items + SearchDividerItem())
            fetchStories(section, storyTab, true)
        }
    }

    /** A "see all" row of the top tab: shows the category's tab. */
    fun seeMoreNavigate(category: String) {
        val position = tabAdapter.positionOfCategory(category)
        if (position >= 0) {
            viewPager.currentItem = position
        }
        // Tracked even when the category has no tab to switch to.
        SearchAnalytics.trackInteract(queryText, userInput, "see_all_$category")
    }

    /** A "see more" row of a category tab: the row at position is replaced by the rest of the category. */
    fun seeMoreSearch(category: String, moreResult: String, position: Int) {
        loadMoreResults(category, moreResult, position)
    }

    /** A "see more" row of a social service: the row at position is replaced by the service's other results. */
    fun seeMoreSocial(moreResult: String, position: Int) {
        loadMoreResults("social", moreResult, position)
    }

    private fun loadMoreResults(tabCategory: String, moreResult: String, position: Int) {
        // On the top tab the rows live in tab 0. On a category tab the target is that category's
        // tab, or the current tab when the adapter has none.
        val tab = if (viewPager.currentItem == 0) 0 else tabAdapter.positionOfCategory(tabCategory).takeIf { it >= 0 } ?: viewPager.currentItem
        // The query is captured now, so the results and analytics refer to the search that asked
        // even if queryText changes in the meantime.
        val query = queryText
        // A divider is inserted at position first; as appendMoreItemsFor describes, that slot is
        // later replaced by the results, or by nothing on error.
        tabAdapter.insertTabItems(tab, listOf(SearchDividerItem()), position)
        val startTime = System.currentTimeMillis()
        seeMoreRequests.add(LifecycleBinder.bind(FlipboardManager.instance.flapClient.searchSeeMore(query, moreResult), rootView)
            .subscribe({ categories ->
                val shown = tabAdapter.getTabItems()[tab].mapNotNull(::searchResultOf).map { it.remoteid?.toString() }.toSet()
                // Results whose remote id is already listed in the tab are dropped, and the rest
                // are sorted by weight.
                val more = categories.flatMap { it.searchResultItems ?: emptyList() }
                    .sortedWith(CategoryWeightComparator())
                    .filter { it.remoteid?.toString() !in shown }
                    .map(::listItemFor)
                tabAdapter.insertTabItems(tab, more, position)
                SearchAnalytics.trackReceive(query, userInput, more.size, "more_${moreResult}_request", 0, "main_search", System.currentTimeMillis() - startTime, 1)
            }, {
                // On error the divider is replaced by nothing, and analytics record 0 results with
                // status 0.
                tabAdapter.insertTabItems(tab, emptyList(), position)
                SearchAnalytics.trackReceive(query, userInput, 0, "more_${moreResult}_request", 0, "main_search", System.currentTimeMillis() - startTime, 0)
            }))
    }

    private fun searchResultOf(item: SearchListItem): SearchResultItem? {
        return when (item) {
            is SearchResultListItem -> item.searchResultItem
            is TopResultItem -> item.searchResultItem
            is ResultItem -> item.searchResultItem
            else -> null
        }
    }

    /** Opens the tapped result's section (a keyword result searches for its title instead). */
    fun handleOnItemClicked(position: Int, item: SearchResultItem) {
        // The flag is 1 for taps on the top tab at positions up to 3, and 0 otherwise.
        SearchAnalytics.trackNavigate(
            queryText,
            userInput,
            position,
            item,
            if (viewPager.currentItem == 0 && position <= TOP_TAB_RESULTS_PER_CATEGORY) 1 else 0,
            "main_search",
            System.currentTimeMillis() - searchStartTime
        )
        // A keyword result starts a new search for its title instead of opening a section, keeping
        // the originally typed input.
        if (item.feedType == SearchResultItem.FEED_TYPE_KEYWORD_SEARCH && item.title != null) {
            performSearch(item.title, userInput, "keyword_search")
            return
        }
        // Without a remote id there is no section to open, so the tap ends after tracking.
        if (item.remoteid == null) {
            return
        }
        SectionLauncher.fromSearchResult(item).launchSection(context, "main_search")
    }

    /** The "more" row of a social service was tapped: shows the social tab. */
    fun handleOnSocialMoreItemClicked(service: String) {
        val socialTab = tabAdapter.positionOfCategory("social")
        // Switches only when on the top tab; on any other tab the tap is only tracked.
        if (viewPager.currentItem == 0 && socialTab >= 0) {
            viewPager.currentItem = socialTab
        }
        SearchAnalytics.trackInteract(queryText, userInput, "see_more_$service")
    }

    /** Recent searches, newest first and without repeats, as a JSON list in settingsPreferences. */
    private fun saveRecentSearch(query: String) {
        val prefs = SettingsPreferences.settingsPreferences
        val saved = with(PreferenceDelegates) { prefs.getStringOrNull(RECENT_SEARCHES_KEY) }
        // A missing or blank value, or one that parses to null, counts as no recent searches.
        val recent: List<String> = if (saved.isNullOrBlank()) emptyList() else Json.listFromString(saved, object : TypeToken<List<String>>() {}) ?: emptyList()
        // The new query comes first, earlier copies are removed ignoring case, and the list is cut
        // to 5: "Cats" added to [cats, dogs] gives [Cats, dogs].
        val updated = (listOf(query) + recent.filter { !it.equals(query, ignoreCase = true) }).take(MAX_RECENT_SEARCHES)
        // apply writes to disk in the background, and reads of the preferences see the new value
        // at once.
        prefs.edit().putString(RECENT_SEARCHES_KEY, Json.toJson(updated)).apply()
    }

    companion object {
        /**
         * The stored value is a JSON array of strings, newest first.
         */
        private const val RECENT_SEARCHES_KEY = "recent_search_suggestions"
        private const val MAX_RECENT_SEARCHES = 5
        /**
         * Also bounds the top-result flag that handleOnItemClicked sends to analytics.
         */
        private const val TOP_TAB_RESULTS_PER_CATEGORY = 3
        /** A category tab with at least this many results offers to load the rest. */
        private const val SEE_MORE_MIN_RESULTS = 5

        /** The articles about query are the feed of this section. */
        fun storySectionIdFor(query: String): String = "search/" + URLEncoder.encode(query, "UTF-8")
    }
}
