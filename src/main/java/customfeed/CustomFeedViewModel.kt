/*
 * Holds the state of a screen for building or editing a custom feed made of sources and filters,
 * and turns user actions into repository calls. Compose state holders keep the title, description,
 * ranking and screen, while StateFlows carry the source list, filters, search results and
 * add-source and navigation events that the UI observes. Editing starts with
 * initializeFeedEditing, which loads the existing board in loadBoardJob and fills the same state.
 * saveFeed then either creates a new board, or waits for that job and updates the loaded board.
 * Search text flows through a debounced StateFlow, and querySources routes its results to
 * different flows depending on the current screen.
 */
package customfeed

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.board.BoardRanking2
import app.board.SubsectionLinkType
import com.flipboard.customFeed.WebdomainRepository
import com.flipboard.networking.flap.response.SectionLink
import flap.results.LoadResult
import flipboard.gui.section.SectionLauncher
import flipboard.service.BoardRequest
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetchRequest
import flipboard.service.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import app.feed.mapping.toValidSectionLink
import app.math.RxUtils

/**
 * Dependencies are injected through the constructor, and the two user-info lambdas are each
 * invoked once while the instance is built.
 */
class CustomFeedViewModel(
    private val boardRepository: BoardRepository,
    private val sourcesRepository: SourcesRepository,
    private val webdomainRepository: WebdomainRepository,
    private val getCurrentUserImageUrl: (String) -> String,
    private val getCurrentUserDisplayName: () -> String,

) : ViewModel() {

    /**
     * Snapshot of the board loaded for editing. It is null while creating a new feed or until
     * initializeFeedEditing succeeds, and hasUnsavedChanges compares current state against it.
     */
    private var currentFeed : CustomFeedBundle? = null
    /**
     * Set by initializeFeedEditing. A non-null job makes saveFeed take the update path even if the
     * load has not finished yet.
     */
    private var loadBoardJob: Job? = null

    private val screenState = mutableStateOf(CustomFeedScreen.Landing)

    /**
     * Drives the landing page: whether the title is complete, whether sources exist, the save
     * spinner, the finished flag and which expandable section is open.
     */
    private val _feedEditState = MutableStateFlow(LandingPageUiState())
    private val feedEditState: StateFlow<LandingPageUiState> = _feedEditState

    // set ui component state
    private val _feedSources = MutableStateFlow<List<FeedSource>>(emptyList())
    private val feedSources: StateFlow<List<FeedSource>> = _feedSources
    private val feedTitleState = mutableStateOf("")
    private val feedDescriptionState = mutableStateOf("")
    private val ranking = mutableStateOf(BoardRanking2.personalized)
    /**
     * Both user values are read only here, so later changes to the user are not reflected.
     */
    private val currentUserDisplayName =getCurrentUserDisplayName.invoke()
    private val currentUserImageUrl =getCurrentUserImageUrl.invoke("flipboard")
    /**
     * Starts as Loading. addRssFeed changes the state held inside the current value instead of
     * replacing it, while search, clearing and dismissing replace the whole value.
     */
    private val _addSourcesEvents = MutableStateFlow<UiState>(UiState.Loading)
    private val addSourcesEvents: StateFlow<UiState> = _addSourcesEvents

    /**
     * Its filter type is carried through every state change, because each replacement either
     * reuses _navigationEvents.value.filter or is given a type explicitly.
     */
    private val _navigationEvents =  MutableStateFlow<FeedSourceFilter>(
        FeedSourceFilter.TopicFeedSourceFilter(FilterType.Inclusive))
    val navigationEvents: StateFlow<FeedSourceFilter> = _navigationEvents

    /**
     * onSearchQueryChanged writes only non-blank text here, and clearSearch writes the empty
     * string.
     */
    private val searchQIuery = MutableStateFlow("")
    private val searchQuery: StateFlow<String> = searchQIuery
    private val inSelectMode = mutableStateOf(true)

    /**
     * Filled from the user's existing sources at startup, and its selection marks are refreshed
     * whenever the feed's source list changes.
     */
    private val _selectedSources = MutableStateFlow<List<FeedSource>>(emptyList())
    private val selectedSources: StateFlow<List<FeedSource>> = _selectedSources
    private val _filterSearchResults: MutableStateFlow<List<FeedSource>> = MutableStateFlow(emptyList())
    private val filterSearchResults: StateFlow<List<FeedSource>> = _filterSearchResults
    private val _recommendedSearchResults: MutableStateFlow<List<FeedSource>> = MutableStateFlow(emptyList())
    private val recommendedSearchResults: StateFlow<List<FeedSource>> = _recommendedSearchResults
    private val _sourceSearchResults: MutableStateFlow<List<FeedSource>> = MutableStateFlow(emptyList())
    private val sourceSearchResults: StateFlow<List<FeedSource>> = _sourceSearchResults

    /**
     * Filters chosen for the feed. The list is re-sorted after each add or remove and is passed to
     * filterByType whenever search or recommended results are narrowed.
     */
    private val _filterState: MutableStateFlow<List<TopicFeedSource>> = MutableStateFlow(emptyList())
    private val filterState: StateFlow<List<TopicFeedSource>> = _filterState

    /**
     * The search collector starts before the user's sources are loaded. Both run on
     * Dispatchers.Default inside viewModelScope, so they stop when the view model is cleared.
     */
    init {
        startSearchHandler()
        viewModelScope.launch(Dispatchers.Default) {
            val userSources = sourcesRepository.getUserSources(FlipboardManager.instance.user)
            _selectedSources.value = userSources
        }
    }

    /**
     * True only once a board has loaded successfully for editing.
     */
    val isFeedEditing : Boolean
        get() = currentFeed != null

    /**
     * Narrows a list to the given filter type, taking the currently selected filters into account
     * through FeedSourceFilter2.
     */
    private fun filterFeedSources(feedSources: List<FeedSource>, filterType: FilterType): List<FeedSource> {
        return FeedSourceFilter2.filterByType(feedSources, filterType, _filterState.value)
    }

    /**
     * After the filter list changes, re-filters the current search and recommended results with
     * the active filter type, so the lists reflect the new selection without a new request.
     */
    private fun handleSelectUpdates() {
        val current = _navigationEvents.value.filter
        _sourceSearchResults.value = filterFeedSources(_sourceSearchResults.value, current)
        _recommendedSearchResults.value = filterFeedSources(_recommendedSearchResults.value, current)
    }

    /**
     * Runs in the background. The navigation flow shows the Default state while recommendations
     * load and switches to the Topic state at the end, whether the load failed or not.
     */
    private fun handleUpdateToFilters(filterType: FilterType) {
        viewModelScope.launch(Dispatchers.Default) {
            _navigationEvents.value = FeedSourceFilter.DefaultFeedSourceFilter(filterType)
            // Remote ids already in the feed are dropped from the recommendations. The domain
            // entries are added after that step, so they are not checked against the feed.
            val excluded = _feedSources.value.map { it.remoteId }
           val recommended =
                sourcesRepository.getRecommendedFilterSources(filterType, listOf("topic"))
           when (recommended) {
                 is LoadResult.Failure -> {
                     _recommendedSearchResults.value = emptyList()
                 }
                 is LoadResult.Success -> {
                     // Passes 10 as the count for domain recommendations and wraps each result as
                     // an unselected Domain source whose remote id is built from the domain text.
                     val domainRecs = webdomainRepository.getDomainRecommendations(10)
                     val domains = domainRecs.map { FeedSource(FeedSource.buildTopicRemoteId(it), it, null, FeedSourceType.Domain, selected = false) }
                     val sources = recommended.value.filter { it.remoteId !in excluded } +domains
                     _recommendedSearchResults.value = filterFeedSources(sources, filterType)
                 }
            }
            _navigationEvents.value =  FeedSourceFilter.TopicFeedSourceFilter(filterType)
        }
    }

    /**
     * Typed text is debounced by 750 ms. With keystrokes 200 ms apart producing "a", "ab" and
     * "abc", only "abc" reaches the FilterCollector, 750 ms after the last keystroke.
     */
    private fun startSearchHandler() {
        viewModelScope.launch(Dispatchers.Default) {
            searchQIuery
                .debounce(750L)
                .collect(FilterCollector(this@CustomFeedViewModel))
        }
    }

    /**
     * The screen switches to AddFilters before the recommendations start loading, so the first
     * navigation states arrive while that screen is shown.
     */
    fun onFilterSelected(filter: FilterType) {
        setScreen(CustomFeedScreen.AddFilters)
        handleUpdateToFilters(filter)
    }

    fun setScreen(screen: CustomFeedScreen) {
        setScreenInternal(screen)
    }

    val screen: CustomFeedScreen
        get() = screenState.value

    val currentUserImageUrlValue: String
        get() = currentUserImageUrl

    val currentUserDisplayNameValue: String
        get() = currentUserDisplayName

    val feedRanking: BoardRanking2
        get() = ranking.value

    val feedDescription: String
        get() = feedDescriptionState.value

    val feedTitle: String
        get() = feedTitleState.value

    val feedEditStateFlow: StateFlow<LandingPageUiState>
        get() = feedEditState

    val filterStateValue: StateFlow<List<TopicFeedSource>>
        get() = filterState

    val recommendedSearchResultsValue: StateFlow<List<FeedSource>>
        get() = recommendedSearchResults

    val searchQueryValue: StateFlow<String>
        get() = searchQuery

    val filterSearchResultsValue: StateFlow<List<FeedSource>>
        get() = sourceSearchResults

    val addSourcesEventsValue: StateFlow<UiState>
        get() = addSourcesEvents

    val feedSourcesValue: StateFlow<List<FeedSource>>
        get() = feedSources

    val selectedSourcesValue: StateFlow<List<FeedSource>>
        get() = selectedSources

    /**
     * Does nothing when the section has no remote id. Otherwise the landing state is set to a
     * complete, non-loading form at once, before the board loads.
     */
    fun initializeFeedEditing(section: Section) {
        val sectionId = section.remoteId ?: return
        _feedEditState.value = LandingPageUiState(
            titleComplete = true,
            hasSources = true,
            showLoading = false,
            feedFinished = false
        )
        loadBoardJob = viewModelScope.launch(Dispatchers.Default) {
            setFeedTitleInternal(section.displayTitle ?: "")
            // A failed load reports an error through the add-sources flow and leaves currentFeed
            // null. A successful result that holds no board also leaves it null.
            val boardResult = boardRepository.getExistingBoard(sectionId)
            when (boardResult) {
                is LoadResult.Failure -> {
                    _addSourcesEvents.emit(UiState.Error("There was an issue retrieving the source list"))
                }
                is LoadResult.Success -> {
                    val board = boardResult.value ?: return@launch
                    // Only subsections whose link type is source become feed sources. The filter
                    // list is rebuilt from the board separately.
                    val boardSources = board.subsections.filter {
                        it.linkType == SubsectionLinkType.source
                    }.map { FeedSourceMappers.fromBoardSource(it) }
                    // currentFeed is set only after a successful load. A save started before
                    // then waits for this load to finish and updates the existing board.
                    currentFeed = CustomFeedBundle(
                        boardResult = board,
                        section = section,
                        feedSources = boardSources
                    )
                    setFeedDescription( board.description ?: "")
                    setRankingInternal(board.ranking)
                    _feedSources.value = boardSources
                    _filterState.value = FilterUtils.filtersFromSection(board)
                }
            }
        }
    }

    fun setFeedTitle(newTitle: String) {
        setFeedTitleInternal(newTitle)
        // Only a cleared title updates the completion state right away
        if (newTitle.isBlank()) {
            updateSaveEnabled()
        }
    }

    /**
     * Callers use this to turn titleComplete on. For example, after setFeedTitle("News") the flag
     * stays false until this method runs.
     */
    fun updateSaveEnabled() {
        _feedEditState.value = _feedEditState.value.copy(titleComplete = feedTitle.isNotBlank())
    }

    fun setRanking(ranking: BoardRanking2) {
        setRankingInternal(ranking)
    }

    /**
     * The new item is marked selected, and the list is re-sorted with FilterSortComparator before
     * the results are re-filtered.
     */
    fun addFilter(filterType: FilterType, feedSource: FeedSource) {
        val filters = _filterState.value.toMutableList()
        filters.add(FilterUtils.toFilterItem(feedSource, filterType).apply { setSelected(true) })
        _filterState.value = filters.sortedWith(FilterSortComparator())
        handleSelectUpdates()
    }

    fun removeFilter(filterType: FilterType, feedSource: FeedSource) {
        val filters = _filterState.value.toMutableList()
        // Removal goes by equality with a freshly built item, so only an entry equal to what
        // toFilterItem returns is dropped. If nothing matches, the list is only re-sorted.
        filters.remove(FilterUtils.toFilterItem(feedSource, filterType))
        _filterState.value = filters.sortedWith(FilterSortComparatorSecond())
        handleSelectUpdates()
    }

    /**
     * Progress goes through the state held by the current add-sources value: Loading, then
     * InitialDisplay on success or an Error on failure. The error uses a default text when the
     * failure carries no message.
     */
    fun addRssFeed(rssFeedUrl: String) {
        viewModelScope.launch(Dispatchers.Default) {
            _addSourcesEvents.value.apply {
                state.value = FeedLoadState.Loading
            }
            when (val result = sourcesRepository.addRssFeedSource(rssFeedUrl)) {
                is LoadResult.Failure -> {
                    val message = result.message
                    _addSourcesEvents.value.apply {
                        state.value = FeedLoadState.Error(message ?: "Error adding RSS feed, check that the link is valid.")
                    }
                }
                is LoadResult.Success -> {
                    _addSourcesEvents.value.apply {
                        state.value = FeedLoadState.InitialDisplay
                    }
                    // A success with no value changes only the state. Otherwise the RSS source is
                    // mapped and added the same way as any other source.
                    result.value?.let { addSource(FeedSourceMappers.fromRssSource(it)) }
                }
                else -> {
                    _addSourcesEvents.value.apply {
                        state.value = FeedLoadState.Error("Error adding RSS feed, check that the link is valid.")
                    }
                }
            }
        }
    }

    /**
     * Duplicates are detected by equality. For a new source, the passed object itself is marked
     * selected before it is appended and the selection marks are refreshed. hasSources is not set
     * here; onAddSourcesClicked recomputes it.
     */
    fun addSource(feedSource: FeedSource) {
        val feedHasSource = _feedSources.value.contains(feedSource)
        if (!feedHasSource) {
            feedSource.setSelected(true)
            _feedSources.value = _feedSources.value + feedSource
            handleSourceSelectionUpdated()
        }
    }

    /**
     * Removes the first equal entry. When the list becomes empty, hasSources is cleared right
     * away, without waiting for onAddSourcesClicked.
     */
    fun removeSource(feedSource: FeedSource) {
        val feedSources = _feedSources.value.toMutableList()
        feedSources.remove(feedSource)
        _feedSources.value = feedSources
        handleSourceSelectionUpdated()
        if (feedSources.isEmpty()) {
            _feedEditState.value = _feedEditState.value.copy(hasSources = false)
        }
    }

    /**
     * Re-applies selection marks from the feed's source list to the user's sources and to both
     * search result lists.
     */
    private fun handleSourceSelectionUpdated() {
        FeedSourceFilter2.markSelectedSources(_selectedSources.value, _feedSources.value)
        FeedSourceFilter2.markSelectedSources(_filterSearchResults.value, _feedSources.value)
        FeedSourceFilter2.markSelectedSources(_sourceSearchResults.value, _feedSources.value)
    }

    /**
     * Blank input such as "   " clears the search instead of being stored, so results and screen
     * state reset at once, without the debounce delay.
     */
    fun onSearchQueryChanged(newValue: String) {
        if (newValue.isBlank()) {
            clearSearch()
        } else {
            searchQIuery.value = newValue
        }
    }

    /**
     * Besides emptying the query and the source results, this resets the active screen. AddSources
     * goes Idle, and AddFilters returns to the Topic state with the same filter type. Any other
     * screen is left alone.
     */
    fun clearSearch() {
        searchQIuery.value = ""
        _sourceSearchResults.value = emptyList()
        when (screen) {
            CustomFeedScreen.AddSources -> {
                _addSourcesEvents.value = UiState.Idle
            }
            CustomFeedScreen.AddFilters -> {
                _navigationEvents.value = FeedSourceFilter.TopicFeedSourceFilter(_navigationEvents.value.filter)
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * Example: while editing a section whose board is still loading, currentFeed is null but
     * loadBoardJob is set, so the update path is taken and waits for the load.
     */
    fun saveFeed() {
        // Handle save action
        val state = _feedEditState.value
        // The loading flag is set before the create or update call runs. Both paths clear it
        // again when the save fails.
        _feedEditState.value = state.copy(showLoading = true)
        if (isFeedEditing || loadBoardJob != null) {
            updateFeed()
        } else {
            createFeed()
        }
    }

    /**
     * Sends only the remote ids of the sources, along with the title, description, ranking and
     * filters. On success showLoading stays on and feedFinished is set. A BoardRequest is sent
     * only if the result carries a username.
     */
    private fun createFeed() {
        viewModelScope.launch(Dispatchers.Default) {
            val feedSources = _feedSources.value.map { it.remoteId }.toList()
            when (val result = boardRepository.createNewBoard(feedTitle, feedDescription, ranking.value,feedSources , filterState.value.toList())) {
                is LoadResult.Failure -> {
                    _feedEditState.value = _feedEditState.value.copy(showLoading = false)
                }
                is LoadResult.Success -> {
                    result.value?.username?.let { UserSession.send(BoardRequest(FlipboardManager.instance.user, it)) }
                    _feedEditState.value = _feedEditState.value.copy(feedFinished = true)
                }
            }
        }
    }

    private fun updateFeed(){
        viewModelScope.launch(Dispatchers.Default) {
            // The board load is awaited first. If currentFeed is still null, nothing is saved and
            // the loading flag is cleared. A failed update clears the loading flag and skips the
            // refresh and finish steps.
            loadBoardJob?.join()
            if (currentFeed == null) {
                _feedEditState.value = _feedEditState.value.copy(showLoading = false)
                return@launch
            }
            currentFeed?.let {bundle ->
                val result = boardRepository.updateExistingBoard(
                    bundle,
                    feedTitle,
                    feedDescription,
                    ranking.value,
                    updatedFeedSources = _feedSources.value,
                    updatedFilterSources = _filterState.value
                )
                if (result is LoadResult.Failure) {
                    _feedEditState.value = _feedEditState.value.copy(showLoading = false)
                    return@launch
                }
                // After a successful update, a fetch request and a section refresh are issued
                // before the finish flag is set.
                UserSession.send(SectionFetchRequest(FlipboardManager.instance.user, bundle.section))
                FeedUpdater.refreshSections(bundle.section, true, false)
                _feedEditState.value = _feedEditState.value.copy(feedFinished = true)
            }
        }
    }

    /**
     * Recomputes hasSources from the current list, then returns to the landing screen.
     */
    fun onAddSourcesClicked() {
        val hasSources = _feedSources.value.isNotEmpty()
        _feedEditState.value = _feedEditState.value.copy(hasSources = hasSources)
        showLandingScreen()
    }

    fun onBackPressed() {
        showLandingScreen()
    }

    private fun showLandingScreen() {
        setScreenInternal(CustomFeedScreen.Landing)
    }

    /**
     * Builds a link from the source's remote id and type name. If toValidSectionLink returns null,
     * nothing is launched.
     */
    fun openSectionPreview(context: Context, feedSource: FeedSource) {
        val validSListLink = SectionLink(remoteid = feedSource.remoteId, type = feedSource.sourceType.name)
        validSListLink.toValidSectionLink()?.let {link->
            SectionLauncher.Factory.fromLink(link).startSectionActivity(
                context,
                "custom_feed_builder"
            )
        }
    }

    fun dismissAddSources() {
        _addSourcesEvents.value = UiState.Idle
    }

    /**
     * Returns false whenever no board is loaded. Otherwise it compares the title, ranking, source
     * list and filters against the loaded board, in that order, and stops at the first difference.
     */
    fun hasUnsavedChanges(): Boolean {
        val bundle = currentFeed ?: return false
        if (bundle.boardResult.title != feedTitle) return true
        if (bundle.boardResult.ranking != feedRanking) return true
        if (!RxUtils.equal(bundle.feedSources, _feedSources.value)) return true

        return !RxUtils.equal(FilterUtils.filtersFromSection(bundle.boardResult), _filterState.value)
    }

    /**
     * Toggles the open section: choosing the one already open collapses it to Default, and
     * choosing another section opens that one.
     */
    fun selectSection(selectedSection: SectionState) {
        val newState = if (_feedEditState.value.expandableSectionState == selectedSection) {
            SectionState.Default
        } else {
            selectedSection
        }
        _feedEditState.value = _feedEditState.value.copy(expandableSectionState = newState)
    }

    /**
     * The filter type comes from the source itself, not from the active navigation filter.
     */
    fun toggleFilterSource(filterSource: TopicFeedSource, selected: Boolean) {
        if (selected) {
            addFilter(filterSource.filterType, filterSource)
        } else {
            removeFilter(filterSource.filterType, filterSource)
        }
    }

    /**
     * Runs in three steps: mark the current screen as busy, query the repository, then route the
     * results by screen. The screen is read again after the request, so results go to whichever
     * screen is shown when the request returns.
     */
    internal suspend fun querySources(searchQuery: String) {
        when (screen) {
            CustomFeedScreen.AddSources -> {
                _addSourcesEvents.emit(UiState.Loading)
            }
            CustomFeedScreen.AddFilters -> {
                _navigationEvents.value = FeedSourceFilter.DefaultFeedSourceFilter(_navigationEvents.value.filter)
            }
            else -> {
                // do nothing
            }
        }
        when (val result = sourcesRepository.getRemoteFeedSources(searchQuery)) {
            is LoadResult.Failure -> {
                when (screen) {
                    CustomFeedScreen.AddSources -> {
                        _addSourcesEvents.emit(UiState.Error("There was an issue retrieving the source list"))
                    }
                    CustomFeedScreen.AddFilters -> {
                        _navigationEvents.emit(
                            FeedSourceFilter.MessageFeedSourceFilter(
                                "There was an issue retrieving the source list",
                                _navigationEvents.value.filter
                            )
                        )
                    }
                    else -> {
                        // do nothing
                    }
                }
            }
            is LoadResult.Success -> {

                when (screen) {
                    CustomFeedScreen.AddSources -> {
                        // All four source kinds from each result group are merged into one list
                        // and marked against the feed's sources before the state becomes Done.
                        val results = result.value.flatMap {
                            it.topicSources + it.magazineSources + it.profileSources + it.rssFeedSources
                        }
                        _sourceSearchResults.value = FeedSourceFilter2.markSelectedSources(results, _feedSources.value)
                        _addSourcesEvents.value = UiState.Done
                    }
                    CustomFeedScreen.AddFilters -> {
                        // Passes 10 as the count for domains closest to the query and wraps each
                        // as an unselected Domain source. Topic, domain and profile sources are
                        // then narrowed to the active filter type, and the navigation state moves
                        // to Extended.
                        val webDomainResults = webdomainRepository.getClosestDomains(searchQuery, 10).map { FeedSource(FeedSource.buildTopicRemoteId(it), it, null, FeedSourceType.Domain, selected = false) }
                        val realResults = result.value.flatMap {
                            it.topicSources + webDomainResults + it.profileSources
                        }
                        _sourceSearchResults.value =
                            filterFeedSources(realResults, _navigationEvents.value.filter)
                    _navigationEvents.value = FeedSourceFilter.ExtendedFeedSourceFilter(_navigationEvents.value.filter)
                    }
                    else -> {
                        // do nothing
                    }
                }

            }
        }
    }

    /**
     * These setters write their state holders directly and update nothing else. setFeedTitle adds
     * the completion check on top of setFeedTitleInternal.
     */
    fun setFeedTitleInternal(title: String) {
        feedTitleState.value = title
    }

    fun setFeedDescription(description: String) {
        feedDescriptionState.value = description
    }

    fun setRankingInternal(ranking: BoardRanking2) {
        this.ranking.value = ranking
    }

    fun setScreenInternal(newScreen: CustomFeedScreen) {
        screenState.value = newScreen
    }
}
