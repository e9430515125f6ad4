/*
 * Holds the state for a screen that tunes which exclusion filters a board-backed section uses.
 * loadBoardInfo fetches the board on the IO dispatcher, keeps its source subsections and its
 * existing exclusive filters, then builds candidate filters from the feed item's related topics
 * plus either its domain or its author, marking candidates already on the board as selected. The
 * UI toggles candidates through setFilterSelected, which flips their selected flag in filterItems.
 * onDoneClicked merges those flags with the original selection and writes the result back through
 * the repository. saveBoard depends on a successful load first, because boardInfo is only set
 * there.
 */
package customfeed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.board.SubsectionLinkType
import flap.results.LoadResult
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import flipboard.service.Section
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CustomFeedTuningViewModel(private val boardRepository: BoardRepository) : ViewModel() {

    // Data stores
    private var boardInfo: CustomFeedBundle? = null

    // Flow state
    private var uiState = MutableStateFlow<TuneUiState>(TuneUiState.DataLoading)
    /**
     * Read-only view of uiState for the UI; progress and outcome of both loading and saving are
     * published here as TuneUiState values.
     */
    val uiStateFlow = uiState as StateFlow<TuneUiState>

    // Data-backed flows
    private val filterItems = MutableStateFlow<List<TopicFeedSource>>(emptyList())

    val filters: StateFlow<List<TopicFeedSource>> = filterItems

    /**
     * Exclusive filters the board had when it was loaded; toggling never changes this list, so
     * saveBoard can tell kept, removed and newly checked filters apart.
     */
    private val selectedFilters: MutableList<TopicFeedSource> = mutableListOf()

    fun loadBoardInfo(item: FeedItem, sectionToBeTuned: Section) {
        fetchExistingBoardInfo(item, sectionToBeTuned)
    }

    private fun fetchExistingBoardInfo(item: FeedItem, sectionToBeTuned: Section) {
        // A section without a boardId returns before launching, so uiState stays DataLoading.
        val remoteId = sectionToBeTuned.boardId ?: return

        viewModelScope.launch(Dispatchers.IO) {
            val loadResult = boardRepository.getExistingBoard(remoteId)

            when (loadResult) {
                is LoadResult.Failure -> {
                    uiState.value = TuneUiState.DataError
                }
                is LoadResult.Success -> {
                    // A success carrying a null board ends the coroutine without changing state,
                    // which also leaves DataLoading.
                    val currentBoard = loadResult.value ?: return@launch
                    // Only source-type subsections are kept; saveBoard passes them back unchanged,
                    // so tuning never alters the board's sources.
                    val feedSources = currentBoard
                        .subsections
                        .filter { subsectionDescription ->
                            subsectionDescription.linkType == SubsectionLinkType.source
                        }.map { subsectionDescription ->
                            subsectionDescription.fromBoardSource()
                        }
                    boardInfo = CustomFeedBundle(currentBoard, sectionToBeTuned, feedSources)
                    // Cleared first so that loading again replaces the selection instead of
                    // duplicating it.
                    selectedFilters.clear()
                    // Only exclusive filters count as selections, so filters of other types from
                    // filtersFromSection are not part of what saveBoard sends.
                    selectedFilters.addAll(FilterUtils.filtersFromSection(currentBoard).filter { it.filterType == FilterType.Exclusive })
                    buildFilters(item)
                }
            }
        }
    }

    /**
     * Candidates are ordered topics first, then at most one domain or profile entry, never both.
     */
    private fun buildFilters(item: FeedItem) {
        val filters = mutableListOf<TopicFeedSource>()
        filters.addAll(
            item.relatedTopics.map { link ->
                TopicFeedSource(
                    remoteId = link.remoteid.orEmpty(),
                    title = link.title.orEmpty(),
                    imageUrl = null,
                    sourceType = FeedSourceType.Topic,
                    filterType = FilterType.Exclusive,
                    author = null,
                    metricsDisplay = null
                )
            }
        )

        // The domain entry is used only when the item can be muted, has a domain and that domain
        // is not on the configured immune list; any other case falls through to the author branch.
        if (item.canMute && item.sourceDomain != null && !ConfigManager.config.MuteImmuneDomainList.contains(item.sourceDomain)) {
            val displayName = item.sourceDomain.orEmpty()
            filters.add(
                TopicFeedSource(
                    remoteId = FeedSource.buildTopicRemoteId(item.sourceDomain.orEmpty()),
                    title = displayName,
                    imageUrl = null,
                    sourceType = FeedSourceType.Domain,
                    filterType = FilterType.Exclusive,
                    author = null,
                    metricsDisplay = null
                )
            )
        } else {
            val authorSectionLink = item.authorSectionLink
            val displayName: String?
            val remoteId: String?
            val canFilterProfiles: Boolean
            // Prefer the item's own author data, fall back to the author section link
            if (item.authorDisplayName != null && item.service != null &&
                (item.authorUsername != null || item.userid != null)
            ) {
                // This branch needs a display name, a service, and either a username or a user id
                // on the item itself.
                displayName = item.authorDisplayName
                remoteId = item.remoteid
                canFilterProfiles = true
            } else if (authorSectionLink != null) {
                displayName = authorSectionLink.authorDisplayName
                remoteId = authorSectionLink.remoteid
                // Applies the same display name, service and username-or-user-id test to the
                // author section link.
                canFilterProfiles = !(displayName == null ||
                        authorSectionLink.service == null ||
                        (authorSectionLink.authorUsername == null && authorSectionLink.userID == null))
            } else {
                displayName = null
                remoteId = null
                canFilterProfiles = false
            }

            // For example, an item with 2 related topics and a mutable domain gives 3 candidates,
            // while an immune domain with no usable author data gives 2.
            if (canFilterProfiles) {
                filters.add(
                    TopicFeedSource(
                        remoteId = remoteId ?: "Bad remote ID",
                        title = displayName ?: "Bad display text",
                        imageUrl = null,
                        sourceType = FeedSourceType.Profile,
                        filterType = FilterType.Exclusive,
                        author = null,
                        metricsDisplay = null
                    )
                )
            }


        }

        // Mark selected filters in the list of FeedSources, and publish them
        val feedSources = filters.toList().map { FeedSource ->
            FeedSource.setSelected(selectedFilters.contains(FeedSource))
            FeedSource
        }
        filterItems.value = feedSources
        // Set after filterItems so the UI sees the results state only once the list is in place.
        uiState.value = TuneUiState.DataResults
    }

    fun saveBoard() {

        viewModelScope.launch(Dispatchers.IO) {
            // Set before any work so the UI can show progress while the update runs.
            uiState.value = TuneUiState.UpdateFeedLoading
            // Determine list of still-associated selected and newly-associated filters
            val newFiltersToForward = filterItems
                .value
                .filter { FeedSource -> FeedSource.selected && !selectedFilters.contains(FeedSource) }
            // Filters already on the board are kept unless they are shown unchecked in the list,
            // and newly checked items are appended. For example, 2 existing exclusions plus 1
            // newly checked topic gives 3 filters to save.
            val associatedFilters = selectedFilters.filter { existing ->
                filterItems.value.none { FeedSource -> FeedSource == existing && !FeedSource.selected }
            } + newFiltersToForward

            // Short-circuit if there are no associated filters left (whether they were selected or not)
            if (selectedFilters.isEmpty() && newFiltersToForward.isEmpty()) {
                // Reached only when the board had no exclusive filters and none were checked, so
                // the repository is not called; unchecking every existing filter still goes on to
                // save an empty filter list.
                uiState.value = TuneUiState.UpdateFeedComplete
                return@launch
            }


            // boardInfo is null when no load has succeeded, which ends in UpdateFeedError.
            boardInfo?.let { boardBundle ->
                val title = boardBundle.boardResult.title
                val description = boardBundle.boardResult.description

                // Title and description are sent back unchanged; only the filter list differs from
                // the loaded board.
                when (boardRepository.updateExistingBoard(
                    boardBundle,
                    title,
                    description,
                    updatedFeedSources = boardBundle.feedSources,
                    updatedFilterSources = associatedFilters
                )) {
                    is LoadResult.Failure -> {
                        uiState.value = TuneUiState.UpdateFeedError
                    }
                    is LoadResult.Success -> {
                        uiState.value = TuneUiState.UpdateFeedComplete
                    }
                }
            } ?: run {
                uiState.value = TuneUiState.UpdateFeedError
            }
        }
    }

    /** Saves the checked filters to the board; the screen closes once that is done. */
    fun onDoneClicked() {
        saveBoard()
    }

    /**
     * Selection is matched by remoteId, so the passed FeedSource need not be the same object as
     * the listed candidate.
     */
    fun setFilterSelected(filterSource: FeedSource, selected: Boolean) {
        if (selected) {
            selectFilter(filterSource)
        } else {
            deselectFilter(filterSource)
        }
    }

    private fun selectFilter(filterSource: FeedSource) {
        val filters = filterItems.value.toMutableList()
        // Only the first candidate with a matching remoteId changes; an unknown id leaves every
        // flag as it was, though the list is still reassigned.
        filters
            .firstOrNull { FeedSource -> FeedSource.remoteId == filterSource.remoteId }
            ?.setSelected(true)
        filterItems.value = filters
    }

    private fun deselectFilter(filterSource: FeedSource) {
        // A copied list is assigned back to filterItems in the same way as in selectFilter.
        val filters = filterItems.value.toMutableList()
        filters
            .firstOrNull { FeedSource -> FeedSource.remoteId == filterSource.remoteId }
            ?.setSelected(false)
        filterItems.value = filters
    }
}
