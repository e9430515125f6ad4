/*
 * Renders the custom feed editor's current screen inside an animated content slot, choosing one of
 * five pages by the target CustomFeedScreen value. Each branch reads data from the presenter's
 * view model flows and from the State holders given to the constructor, wraps view model actions
 * in remembered callbacks, and passes both to the matching presenter page composable. User actions
 * return through the private helpers, which call the view model to add or remove sources and
 * filters, switch screens or finish the activity. The Landing branch also keeps a local overlay
 * flag that its back action raises.
 */
package customfeed

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import android.content.Context
import androidx.compose.ui.platform.LocalContext

/**
 * Holds the presenter plus four State holders read on every composition; the feed, topic, filter
 * and search text lists come from these holders rather than from the view model flows collected
 * inside the branches.
 */
internal class ContentViewRenderer(
    private val presenter: CustomFeedPresenter,
    private val feedsState: State<List<FeedSource>>,
    private val sourcesState: State<List<TopicFeedSource>>,
    private val filtersState: State<List<FeedSource>>,
    private val searchTextState: State<String>,
) {

    /**
     * Entry point for the animated content slot: hands the scope and the target screen to
     * renderScreen.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, target: CustomFeedScreen) {
        renderScreen(
            scope,
            target,
        )
    }

    /**
     * Chooses a page by targetState; because the branches are in a when, only the chosen page's
     * remember slots and effects exist in the composition, so switching screens drops the other
     * pages' remembered callbacks and the Landing overlay flag.
     */
    @Composable
    fun renderScreen(
        animatedScope: AnimatedContentScope,
        targetState: CustomFeedScreen,
    ) {
        when (targetState) {
            CustomFeedScreen.Landing -> {
                val context: Context = LocalContext.current
                // collectAsState subscribes to the flow for as long as this branch is composed,
                // and each read of its value below makes the branch recompose when the landing
                // state changes.
                val feedState = presenter.getViewModelFor().feedEditStateFlow.collectAsState()
                val finished = unwrapFeedState(feedState).feedFinished
                // The effect is rebuilt when either the feed state object or the presenter
                // changes. Otherwise the remembered instance is reused.
                val finishEffect = remember(feedState, presenter) {
                    FinishOnVisibleSuspend(presenter, feedState)
                }
                // Keyed on finished, so the effect is cancelled and relaunched each time
                // feedFinished flips, for example from false to true, while other state changes
                // leave the running effect alone.
                LaunchedEffect(finished, finishEffect)
                // This has no key, so the overlay flag is created once on the first composition
                // and then survives recompositions. It starts as false, meaning the overlay is
                // hidden.
                // Drives the overlay shown through AnimatedContentVisibility
                val showOverlay = remember {
                    mutableStateOf(false)
                }
                val uiState = unwrapFeedState(feedState)
                val loading = unwrapFeedState(feedState).showLoading
                val title = presenter.getViewModelFor().feedTitle
                val description = presenter.getViewModelFor().feedDescription
                val subtitle = presenter.getViewModelFor().currentUserDisplayNameValue
                val feedSources = CustomFeedPresenter.feedSourcesOf(feedsState)
                val topicSources = CustomFeedPresenter.topicSourcesOf(sourcesState)
                val screenModel = presenter.getViewModelFor()
                // The view model is fetched again for each callback and used as the remember key,
                // so a callback wrapper is rebuilt only when getViewModelFor returns a different
                // instance.
                val changeScreen = remember(screenModel) {
                    ChangeScreenRef(screenModel)
                }
                val sectionModel = presenter.getViewModelFor()
                val sectionClick = remember(sectionModel) {
                    LandingPageSectionClickRef(sectionModel)
                }
                val titleModel = presenter.getViewModelFor()
                val titleChanged = remember(titleModel) {
                    TitleChangedRef(titleModel)
                }
                val titleEnteredModel = presenter.getViewModelFor()
                val titleEntered = remember(titleEnteredModel) {
                    TitleEnteredRef(titleEnteredModel)
                }
                val rankingOption = presenter.getViewModelFor().feedRanking
                val completeModel = presenter.getViewModelFor()
                val complete = remember(completeModel) {
                    LandingPageCompleteRef(completeModel)
                }
                // Keyed on context as well as presenter because the lambda captures the context
                // passed to openSectionPreview; a new context yields a new lambda.
                val openSource = remember(presenter, context) {
                    { feedSource: FeedSource ->
                        openFeedSource(context, feedSource)
                    }
                }
                // Keyed only on presenter; the captured showOverlay needs no key because it is
                // remembered without one and keeps the same instance.
                val onBack = remember(presenter) {
                    { handleBack(showOverlay) }
                }
                presenter.LandingPage(
                    uiState,
                    loading,
                    title,
                    description,
                    subtitle,
                    rankingOption,
                    feedSources,
                    topicSources,
                    changeScreen,
                    openSource,
                    titleChanged,
                    titleEntered,
                    sectionClick,
                    onBack,
                    complete,
                )
                // Visibility follows the overlay flag that onBack sets to true; the content
                // receives the same flag instance.
                AnimatedVisibility(
                    getBooleanState(showOverlay),
                    content = AnimatedContentVisibility(presenter, showOverlay),
                )
            }

            CustomFeedScreen.ReviewSources -> {
                val feedSources = CustomFeedPresenter.feedSourcesOf(feedsState)
                // Adds the source when isAdded is true and removes it otherwise, through
                // toggleReviewSource.
                val onToggle = remember(presenter) {
                    { feedSource: FeedSource, isAdded: Boolean ->
                        toggleReviewSource(feedSource, isAdded)
                    }
                }
                val onAddSources = remember(presenter) {
                    { openAddSources() }
                }
                val onOpenLanding = remember(presenter) {
                    { openLanding() }
                }
                presenter.ReviewSourcesPage(
                    feedSources,
                    onToggle,
                    onAddSources,
                    onOpenLanding,
                )
            }

            CustomFeedScreen.AddSources -> {
                // Both flows are collected here only while the AddSources page is shown, and
                // reading them through the helpers below subscribes this branch to their changes.
                val sourceSearchState = presenter.getViewModelFor().addSourcesEventsValue.collectAsState()
                val selectedSourcesState = presenter.getViewModelFor().selectedSourcesValue.collectAsState()
                val sourceSearch = unwrapSourceState(sourceSearchState)
                val selectedSources = unwrapSourceList(selectedSourcesState)
                val filterSources = CustomFeedPresenter.filterSourcesOf(filtersState)
                val searchText = CustomFeedPresenter.searchTextOf(searchTextState)
                val clearModel = presenter.getViewModelFor()
                val onClearSearch = remember(clearModel) {
                    ClearSearchBarTextRef(clearModel)
                }
                val textModel = presenter.getViewModelFor()
                val onSearchTextChanged = remember(textModel) {
                    SearchBarTextChangedRef(textModel)
                }
                val rssModel = presenter.getViewModelFor()
                val onAddRssFeed = remember(rssModel) {
                    AddRssFeedSelectedRef(rssModel)
                }
                val onToggle = remember(presenter) {
                    { feedSource: FeedSource, isAdded: Boolean ->
                        toggleSource(feedSource, isAdded)
                    }
                }
                // On done, refreshSources calls onAddSourcesClicked and then clearSearch on the
                // view model.
                val onDone = remember(presenter) {
                    { refreshSources() }
                }
                presenter.AddSourcesPage(
                    searchText,
                    sourceSearch,
                    selectedSources,
                    filterSources,
                    onToggle,
                    onAddRssFeed,
                    onClearSearch,
                    onSearchTextChanged,
                    onDone,
                )
                // A constant key means the effect starts once when this branch enters composition
                // and is not restarted by recompositions; it is cancelled when the screen changes.
                val unit = Unit
                val expandEffect = remember(presenter) {
                    ExpandLandingPageSuspend(presenter)
                }
                LaunchedEffect(unit, expandEffect)
            }

            CustomFeedScreen.ReviewFilters -> {
                val topicSources = CustomFeedPresenter.topicSourcesOf(sourcesState)
                val filterModel = presenter.getViewModelFor()
                val onFilterSelected = remember(filterModel) {
                    SetFilterSelectedRef(filterModel)
                }
                val rankingOption = presenter.getViewModelFor().feedRanking
                val rankingModel = presenter.getViewModelFor()
                val onRankingSelected = remember(rankingModel) {
                    RankingSelectedRef(rankingModel)
                }
                val topicModel = presenter.getViewModelFor()
                val onAddFilterTopic = remember(topicModel) {
                    AddFilterTopicRef(topicModel)
                }
                val completeModel = presenter.getViewModelFor()
                val onFilterComplete = remember(completeModel) {
                    SetFilterCompleteRef(completeModel)
                }
                presenter.ReviewFiltersPage(
                    topicSources,
                    rankingOption,
                    onRankingSelected,
                    onFilterSelected,
                    onAddFilterTopic,
                    onFilterComplete,
                )
            }

            CustomFeedScreen.AddFilters -> {
                // The filter page reads a FeedSourceFilter from navigationEvents and its selected
                // list from recommendedSearchResultsValue, each kept current by collectAsState.
                val filterSearchState = presenter.getViewModelFor().navigationEvents.collectAsState()
                val selectedFiltersState = presenter.getViewModelFor().recommendedSearchResultsValue.collectAsState()
                val filterSearch = unwrapFilterState(filterSearchState)
                val selectedFilters = unwrapFilterList(selectedFiltersState)
                val filterSources = CustomFeedPresenter.filterSourcesOf(filtersState)
                val searchText = CustomFeedPresenter.searchTextOf(searchTextState)
                val clearModel = presenter.getViewModelFor()
                val onClearSearch = remember(clearModel) {
                    ClearSearchBarTextCallback(clearModel)
                }
                val textModel = presenter.getViewModelFor()
                val onSearchTextChanged = remember(textModel) {
                    SearchBarTextCallback(textModel)
                }
                // Receives the filter type along with the source and passes both to toggleFilter,
                // which adds or removes that pair.
                val onToggleFilter = remember(presenter) {
                    { filterType: FilterType, feedSource: FeedSource, isAdded: Boolean ->
                        toggleFilter(filterType, feedSource, isAdded)
                    }
                }
                val onDone = remember(presenter) {
                    { openReviewFilters() }
                }
                presenter.AddFiltersPage(
                    filterSearch,
                    selectedFilters,
                    filterSources,
                    searchText,
                    onToggleFilter,
                    onClearSearch,
                    onSearchTextChanged,
                    onDone,
                )
            }

            else -> {
                // Any target other than the five screens handled above throws, so each new screen
                // value needs its own branch.
                throw NoWhenBranchMatchedException()
            }
        }
    }

    /**
     * Routes to addSource when isAdded is true and to removeSource otherwise; it behaves the same
     * as toggleReviewSource but serves the AddSources page.
     */
    private fun toggleSource(feedSource: FeedSource, isAdded: Boolean): Unit {
        if (isAdded) {
            presenter.getViewModelFor().addSource(feedSource)
        } else {
            presenter.getViewModelFor().removeSource(feedSource)
        }
        return Unit
    }

    /**
     * The order is fixed: onAddSourcesClicked runs before clearSearch, both on the model returned
     * at call time.
     */
    private fun refreshSources(): Unit {
        presenter.getViewModelFor().onAddSourcesClicked()
        presenter.getViewModelFor().clearSearch()
        return Unit
    }

    /**
     * isAdded true calls addFilter with the type and source; false calls removeFilter with the
     * same pair.
     */
    private fun toggleFilter(filterType: FilterType, feedSource: FeedSource, isAdded: Boolean): Unit {
        if (isAdded) {
            presenter.getViewModelFor().addFilter(filterType, feedSource)
        } else {
            presenter.getViewModelFor().removeFilter(filterType, feedSource)
        }
        return Unit
    }

    /**
     * Switches to ReviewFilters before calling clearSearch; this is the AddFilters done action.
     */
    private fun openReviewFilters(): Unit {
        presenter.getViewModelFor().setScreen(CustomFeedScreen.ReviewFilters)
        presenter.getViewModelFor().clearSearch()
        return Unit
    }

    /**
     * The context is passed through to openSectionPreview; it is the one captured when openSource
     * was remembered.
     */
    private fun openFeedSource(context: Context, feedSource: FeedSource): Unit {
        presenter.getViewModelFor().openSectionPreview(context, feedSource)
        return Unit
    }

    // Finishes right away when editing without changes, otherwise shows the overlay
    private fun handleBack(flag: MutableState<Boolean>): Unit {
        // For example, editing an existing feed with no unsaved changes finishes the activity at
        // once, while any unsaved change, or a feed that is not being edited, raises the overlay
        // flag instead.
        if (presenter.getViewModelFor().isFeedEditing && !presenter.getViewModelFor().hasUnsavedChanges()) {
            presenter.getActivity().finish()
        } else {
            setBooleanState(flag, true)
        }
        return Unit
    }

    /**
     * Serves the ReviewSources page: isAdded true adds the source, false removes it.
     */
    private fun toggleReviewSource(feedSource: FeedSource, isAdded: Boolean): Unit {
        if (isAdded) {
            presenter.getViewModelFor().addSource(feedSource)
        } else {
            presenter.getViewModelFor().removeSource(feedSource)
        }
        return Unit
    }

    /**
     * Only changes the screen; nothing else on the view model is touched.
     */
    private fun openAddSources(): Unit {
        presenter.getViewModelFor().setScreen(CustomFeedScreen.AddSources)
        return Unit
    }

    private fun openLanding(): Unit {
        presenter.getViewModelFor().setScreen(CustomFeedScreen.Landing)
        return Unit
    }

    /**
     * The private unwrap helpers only read value; reading it inside a composable call registers a
     * snapshot read, so the calling branch recomposes when the value changes.
     */
    companion object {
        private fun unwrapSourceState(state: State<UiState>): UiState {
            return state.value
        }

        private fun unwrapSourceList(state: State<List<FeedSource>>): List<FeedSource> {
            return state.value
        }

        private fun getBooleanState(state: MutableState<Boolean>): Boolean {
            return state.value
        }

        private fun unwrapFilterState(state: State<FeedSourceFilter>): FeedSourceFilter {
            return state.value
        }

        private fun unwrapFilterList(state: State<List<FeedSource>>): List<FeedSource> {
            return state.value
        }

        private fun setBooleanState(state: MutableState<Boolean>, isVisible: Boolean) {
            state.value = isVisible
        }

        /**
         * JvmStatic makes this, and setFlag below, callable from Java as static methods of
         * ContentViewRenderer without going through the companion.
         */
        @JvmStatic
        fun getFeedState(state: State<LandingPageUiState>): LandingPageUiState {
            return unwrapFeedState(state)
        }

        @JvmStatic
        fun setFlag(state: MutableState<Boolean>, value: Boolean) {
            setBooleanState(state, value)
        }

        private fun unwrapFeedState(state: State<LandingPageUiState>): LandingPageUiState {
            return state.value
        }
    }
}
