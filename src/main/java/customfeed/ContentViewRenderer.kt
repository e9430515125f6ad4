package customfeed

import Md.l_2
import Md.q_2
import Md.r_2
import T.J1_2
import T.m_2
import T.p_2
import T.u0_2
import T.y1_2
import android.content.Context
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import zd.O_2

/**
 * Renders the body for each CustomFeedScreen value. The four state holders are passed in so each
 * branch can read only the lists it needs.
 */
internal class ContentViewRenderer(
    private val presenter: CustomFeedPresenter,
    private val feedsState: J1_2<List<FeedSource>>,
    private val sourcesState: J1_2<List<TopicFeedSource>>,
    private val filtersState: J1_2<List<FeedSource>>,
    private val searchTextState: J1_2<String>,
) : r_2<Any?, Any?, Any?, Any?, Any?> {

    /**
     * Untyped entry point for the lambda interface. Casts the arguments to their real types and
     * hands them to renderScreen. A wrong argument type fails here with a ClassCastException.
     */
    override fun d(scope: Any?, target: Any?, composer: Any?, changed: Any?): Any? {
        renderScreen(
            scope as s.b_2,
            target as CustomFeedScreen,
            composer as m_2,
            (changed as Number).toInt(),
        )
        return O_2.a
    }

    fun renderScreen(
        animatedScope: s.b_2,
        targetState: CustomFeedScreen,
        composer: m_2,
        changed: Int,
    ) {
        // Trace markers are emitted only while tracing is enabled. The matching end call at the
        // bottom of the method uses the same guard, so every start has an end.
        if (p_2.M()) {
            p_2.U(
                -484522888,
                changed,
                -1,
                "com.flipboard.customFeed.CustomFeedPresenter.ContentView.<anonymous>.<anonymous> (CustomFeedPresenter.kt:101)",
            )
        }
        // Every branch opens its own group with a distinct key and closes it before leaving. That
        // keeps the slot table aligned when the target screen changes between recompositions.
        when (targetState) {
            CustomFeedScreen.Landing -> {
                composer.U(963914209)
                val context: Context = composer.i(AndroidCompositionLocals_androidKt.g())
                val feedState = y1_2.b(
                    presenter.getViewModelFor().uiState(),
                    null,
                    composer,
                    0,
                    1,
                )
                // Passed as the effect key, so the finish effect restarts whenever the finished
                // flag flips.
                val finished = unwrapFeedState(feedState).isFinished()
                composer.U(-1633490746)
                // The effect is rebuilt when either the feed state object or the presenter
                // changes. Otherwise the instance stored in the composer is reused.
                val effectChanged = composer.T(feedState) or composer.F(presenter)
                val cached = composer.D()
                // A slot that was never written returns the empty marker, so the first composition
                // always creates and stores a fresh value.
                val value = if (effectChanged || cached == m_2.a.a()) {
                    FinishOnVisibleSuspend(presenter, feedState).also { composer.s(it) }
                } else {
                    cached
                }
                val finishEffect = value as Md.p_2<Any?, Any?, Any?>
                composer.O()
                T.O_2.d(finished, finishEffect, composer, 0)
                composer.U(1849434622)
                val cached1 = composer.D()
                // This has no key, so the overlay flag is created once on the first composition
                // and then survives recompositions. It starts as false, meaning the overlay is
                // hidden.
                val value1 = if (cached1 == m_2.a.a()) {
                    y1_2.i(false, null, 2, null).also { composer.s(it) }
                } else {
                    cached1
                }
                // Drives the overlay shown through AnimatedContentVisibility
                val showOverlay = value1 as u0_2<Boolean>
                composer.O()
                val uiState = unwrapFeedState(feedState)
                val loading = unwrapFeedState(feedState).isLoading()
                val title = presenter.getViewModelFor().feedTitle()
                val description = presenter.getViewModelFor().feedDescription() ?: ""
                val subtitle = presenter.getViewModelFor().feedSubtitle()
                // All these values are read before LandingPage is called, so each recomposition
                // passes a consistent snapshot.
                val feedSources = CustomFeedPresenter.feedSourcesOf(feedsState)
                val topicSources = CustomFeedPresenter.topicSourcesOf(sourcesState)
                val screenModel = presenter.getViewModelFor()
                composer.U(5004770)
                val byScreen = composer.F(screenModel)
                val cached2 = composer.D()
                // Each callback below is cached per view model instance. A new view model gives a
                // new callback, and the same one reuses the stored callback.
                val value2 = if (byScreen || cached2 == m_2.a.a()) {
                    ChangeScreenRef(screenModel).also { composer.s(it) }
                } else {
                    cached2
                }
                val changeScreen = value2 as l_2<CustomFeedScreen, O_2>
                composer.O()
                val sectionModel = presenter.getViewModelFor()
                composer.U(5004770)
                val bySection = composer.F(sectionModel)
                val cached3 = composer.D()
                val value3 = if (bySection || cached3 == m_2.a.a()) {
                    LandingPageSectionClickRef(sectionModel).also { composer.s(it) }
                } else {
                    cached3
                }
                val sectionClick = value3 as l_2<Any?, O_2>
                composer.O()
                val titleModel = presenter.getViewModelFor()
                composer.U(5004770)
                val byTitle = composer.F(titleModel)
                val cached4 = composer.D()
                val value4 = if (byTitle || cached4 == m_2.a.a()) {
                    TitleChangedRef(titleModel).also { composer.s(it) }
                } else {
                    cached4
                }
                val titleChanged = value4 as l_2<String, O_2>
                composer.O()
                val titleEnteredModel = presenter.getViewModelFor()
                composer.U(5004770)
                val byTitleEntered = composer.F(titleEnteredModel)
                val cached5 = composer.D()
                val value5 = if (byTitleEntered || cached5 == m_2.a.a()) {
                    TitleEnteredRef(titleEnteredModel).also { composer.s(it) }
                } else {
                    cached5
                }
                val titleEntered = value5 as Md.a_2<O_2>
                composer.O()
                val rankingOption = presenter.getViewModelFor().rankingOption()
                val completeModel = presenter.getViewModelFor()
                composer.U(5004770)
                val byComplete = composer.F(completeModel)
                val cached6 = composer.D()
                val value6 = if (byComplete || cached6 == m_2.a.a()) {
                    LandingPageCompleteRef(completeModel).also { composer.s(it) }
                } else {
                    cached6
                }
                val complete = value6 as Md.a_2<O_2>
                composer.O()
                composer.U(-1633490746)
                // This lambda captures the context, so it is rebuilt when the context changes as
                // well as when the presenter changes.
                val sourceClick = composer.F(presenter) or composer.F(context)
                val cached7 = composer.D()
                val value7 = if (sourceClick || cached7 == m_2.a.a()) {
                    { feedSource: FeedSource ->
                        openFeedSource(context, feedSource)
                    }.also { composer.s(it) }
                } else {
                    cached7
                }
                val openSource = value7 as l_2<FeedSource, O_2>
                composer.O()
                composer.U(-1633490746)
                // The lambda also captures showOverlay. It does not need to be a key, because the
                // remembered state object is the same instance for the life of this group.
                val backChanged = composer.F(presenter)
                val cached8 = composer.D()
                val value8 = if (backChanged || cached8 == m_2.a.a()) {
                    { handleBack(showOverlay) }.also { composer.s(it) }
                } else {
                    cached8
                }
                val onBack = value8 as Md.a_2<O_2>
                composer.O()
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
                    composer,
                    0,
                    0,
                )
                // The overlay is shown while showOverlay is true. The flag is set by handleBack
                // and read here on every recomposition.
                s.d_2.f(
                    getBooleanState(showOverlay),
                    null,
                    null,
                    null,
                    null,
                    b0.d_2.d(
                        -605042488,
                        true,
                        AnimatedContentVisibility(presenter, showOverlay),
                        composer,
                        54,
                    ) as q_2<Any?, Any?, Any?, O_2>,
                    composer,
                    196608,
                    30,
                )
                composer.O()
            }

            // Toggling a source here adds it or removes it directly on the view model, in the same
            // way as on the add-sources screen.
            CustomFeedScreen.ReviewSources -> {
                composer.U(966770735)
                val feedSources = CustomFeedPresenter.feedSourcesOf(feedsState)
                composer.U(5004770)
                val byToggle = composer.F(presenter)
                val cached = composer.D()
                val value = if (byToggle || cached == m_2.a.a()) {
                    { feedSource: FeedSource, isAdded: Boolean ->
                        toggleReviewSource(feedSource, isAdded)
                    }.also { composer.s(it) }
                } else {
                    cached
                }
                val onToggle = value as Md.p_2<FeedSource, Boolean, O_2>
                composer.O()
                composer.U(5004770)
                val addClick = composer.F(presenter)
                val cached1 = composer.D()
                val value1 = if (addClick || cached1 == m_2.a.a()) {
                    { openAddSources() }.also { composer.s(it) }
                } else {
                    cached1
                }
                val onAddSources = value1 as Md.a_2<O_2>
                composer.O()
                composer.U(5004770)
                val landingClick = composer.F(presenter)
                val cached2 = composer.D()
                val value2 = if (landingClick || cached2 == m_2.a.a()) {
                    { openLanding() }.also { composer.s(it) }
                } else {
                    cached2
                }
                val onOpenLanding = value2 as Md.a_2<O_2>
                composer.O()
                presenter.ReviewSourcesPage(
                    feedSources,
                    onToggle,
                    onAddSources,
                    onOpenLanding,
                    composer,
                    0,
                )
                composer.O()
            }

            CustomFeedScreen.AddSources -> {
                composer.U(967728263)
                val sourceSearchState = y1_2.b(
                    presenter.getViewModelFor().sourceSearchState(),
                    null,
                    composer,
                    0,
                    1,
                )
                val selectedSourcesState = y1_2.b(
                    presenter.getViewModelFor().selectedSources(),
                    null,
                    composer,
                    0,
                    1,
                )
                val sourceSearch = unwrapSourceState(sourceSearchState)
                val selectedSources = unwrapSourceList(selectedSourcesState)
                val filterSources = CustomFeedPresenter.filterSourcesOf(filtersState)
                val searchText = CustomFeedPresenter.searchTextOf(searchTextState)
                val clearModel = presenter.getViewModelFor()
                composer.U(5004770)
                val byClear = composer.F(clearModel)
                val cached = composer.D()
                val value = if (byClear || cached == m_2.a.a()) {
                    ClearSearchBarTextRef(clearModel).also { composer.s(it) }
                } else {
                    cached
                }
                val onClearSearch = value as Md.a_2<O_2>
                composer.O()
                val textModel = presenter.getViewModelFor()
                composer.U(5004770)
                val byText = composer.F(textModel)
                val cached1 = composer.D()
                val value1 = if (byText || cached1 == m_2.a.a()) {
                    SearchBarTextChangedRef(textModel).also { composer.s(it) }
                } else {
                    cached1
                }
                val onSearchTextChanged = value1 as l_2<String, O_2>
                composer.O()
                val rssModel = presenter.getViewModelFor()
                composer.U(5004770)
                val byRss = composer.F(rssModel)
                val cached2 = composer.D()
                val value2 = if (byRss || cached2 == m_2.a.a()) {
                    AddRssFeedSelectedRef(rssModel).also { composer.s(it) }
                } else {
                    cached2
                }
                val onAddRssFeed = value2 as l_2<Any?, O_2>
                composer.O()
                composer.U(5004770)
                val byToggle = composer.F(presenter)
                val cached3 = composer.D()
                val value3 = if (byToggle || cached3 == m_2.a.a()) {
                    { feedSource: FeedSource, isAdded: Boolean ->
                        toggleSource(feedSource, isAdded)
                    }.also { composer.s(it) }
                } else {
                    cached3
                }
                val onToggle = value3 as Md.p_2<FeedSource, Boolean, O_2>
                composer.O()
                composer.U(5004770)
                val byDone = composer.F(presenter)
                val cached4 = composer.D()
                val value4 = if (byDone || cached4 == m_2.a.a()) {
                    { refreshSources() }.also { composer.s(it) }
                } else {
                    cached4
                }
                val onDone = value4 as Md.a_2<O_2>
                composer.O()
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
                    composer,
                    0,
                )
                // Unit is used as the effect key, so the expand effect starts once when this
                // branch enters composition. It does not restart on recomposition while the screen
                // stays on AddSources.
                val unit = O_2.a
                composer.U(5004770)
                val byEffect = composer.F(presenter)
                val cached5 = composer.D()
                val value5 = if (byEffect || cached5 == m_2.a.a()) {
                    ExpandLandingPageSuspend(presenter).also { composer.s(it) }
                } else {
                    cached5
                }
                val expandEffect = value5 as Md.p_2<Any?, Any?, Any?>
                composer.O()
                T.O_2.d(unit, expandEffect, composer, 6)
                composer.O()
            }

            CustomFeedScreen.ReviewFilters -> {
                composer.U(969370426)
                val topicSources = CustomFeedPresenter.topicSourcesOf(sourcesState)
                val filterModel = presenter.getViewModelFor()
                composer.U(5004770)
                val byFilter = composer.F(filterModel)
                val cached = composer.D()
                val value = if (byFilter || cached == m_2.a.a()) {
                    SetFilterSelectedRef(filterModel).also { composer.s(it) }
                } else {
                    cached
                }
                val onFilterSelected = value as Md.p_2<Any?, Any?, O_2>
                composer.O()
                val rankingOption = presenter.getViewModelFor().rankingOption()
                val rankingModel = presenter.getViewModelFor()
                composer.U(5004770)
                val byRanking = composer.F(rankingModel)
                val cached1 = composer.D()
                val value1 = if (byRanking || cached1 == m_2.a.a()) {
                    RankingSelectedRef(rankingModel).also { composer.s(it) }
                } else {
                    cached1
                }
                val onRankingSelected = value1 as l_2<Any?, O_2>
                composer.O()
                val topicModel = presenter.getViewModelFor()
                composer.U(5004770)
                val byTopic = composer.F(topicModel)
                val cached2 = composer.D()
                val value2 = if (byTopic || cached2 == m_2.a.a()) {
                    AddFilterTopicRef(topicModel).also { composer.s(it) }
                } else {
                    cached2
                }
                val onAddFilterTopic = value2 as l_2<Any?, O_2>
                composer.O()
                val completeModel = presenter.getViewModelFor()
                composer.U(5004770)
                val byComplete = composer.F(completeModel)
                val cached3 = composer.D()
                val value3 = if (byComplete || cached3 == m_2.a.a()) {
                    SetFilterCompleteRef(completeModel).also { composer.s(it) }
                } else {
                    cached3
                }
                val onFilterComplete = value3 as Md.a_2<O_2>
                composer.O()
                presenter.ReviewFiltersPage(
                    topicSources,
                    rankingOption,
                    onRankingSelected,
                    onFilterSelected,
                    onAddFilterTopic,
                    onFilterComplete,
                    composer,
                    0,
                )
                composer.O()
            }

            CustomFeedScreen.AddFilters -> {
                composer.U(970033919)
                val filterSearchState = y1_2.b(
                    presenter.getViewModelFor().filterSearchState(),
                    null,
                    composer,
                    0,
                    1,
                )
                val selectedFiltersState = y1_2.b(
                    presenter.getViewModelFor().selectedFilters(),
                    null,
                    composer,
                    0,
                    1,
                )
                val filterSearch = unwrapFilterState(filterSearchState)
                val selectedFilters = unwrapFilterList(selectedFiltersState)
                val filterSources = CustomFeedPresenter.filterSourcesOf(filtersState)
                val searchText = CustomFeedPresenter.searchTextOf(searchTextState)
                val clearModel = presenter.getViewModelFor()
                composer.U(5004770)
                val byClear = composer.F(clearModel)
                val cached = composer.D()
                val value = if (byClear || cached == m_2.a.a()) {
                    ClearSearchBarTextCallback(clearModel).also { composer.s(it) }
                } else {
                    cached
                }
                val onClearSearch = value as Md.a_2<O_2>
                composer.O()
                val textModel = presenter.getViewModelFor()
                composer.U(5004770)
                val byText = composer.F(textModel)
                val cached1 = composer.D()
                val value1 = if (byText || cached1 == m_2.a.a()) {
                    SearchBarTextCallback(textModel).also { composer.s(it) }
                } else {
                    cached1
                }
                val onSearchTextChanged = value1 as l_2<String, O_2>
                composer.O()
                composer.U(5004770)
                val byToggle = composer.F(presenter)
                val cached2 = composer.D()
                val value2 = if (byToggle || cached2 == m_2.a.a()) {
                    { filterType: FeedFilterType, feedSource: FeedSource, isAdded: Boolean ->
                        toggleFilter(filterType, feedSource, isAdded)
                    }.also { composer.s(it) }
                } else {
                    cached2
                }
                val onToggleFilter = value2 as q_2<FeedFilterType, FeedSource, Boolean, O_2>
                composer.O()
                composer.U(5004770)
                val byDone = composer.F(presenter)
                val cached3 = composer.D()
                val value3 = if (byDone || cached3 == m_2.a.a()) {
                    { openReviewFilters() }.also { composer.s(it) }
                } else {
                    cached3
                }
                val onDone = value3 as Md.a_2<O_2>
                composer.O()
                presenter.AddFiltersPage(
                    filterSearch,
                    selectedFilters,
                    filterSources,
                    searchText,
                    onToggleFilter,
                    onClearSearch,
                    onSearchTextChanged,
                    onDone,
                    composer,
                    0,
                )
                composer.O()
            }

            else -> {
                composer.U(-1770018594)
                composer.O()
                throw zd.t_2()
            }
        }
        if (p_2.M()) {
            p_2.T()
        }
    }

    private fun toggleSource(feedSource: FeedSource, isAdded: Boolean): O_2 {
        if (isAdded) {
            presenter.getViewModelFor().addSource(feedSource)
        } else {
            presenter.getViewModelFor().removeSource(feedSource)
        }
        return O_2.a
    }

    /**
     * The order is to report the click first and then clear the search, so the click handler still
     * sees the current search text.
     */
    private fun refreshSources(): O_2 {
        presenter.getViewModelFor().onAddSourcesClicked()
        presenter.getViewModelFor().clearSearch()
        return O_2.a
    }

    private fun toggleFilter(filterType: FeedFilterType, feedSource: FeedSource, isAdded: Boolean): O_2 {
        if (isAdded) {
            presenter.getViewModelFor().addFilter(filterType, feedSource)
        } else {
            presenter.getViewModelFor().removeFilter(filterType, feedSource)
        }
        return O_2.a
    }

    /**
     * The search is cleared after the screen switch, so the AddFilters query does not carry into
     * ReviewFilters.
     */
    private fun openReviewFilters(): O_2 {
        presenter.getViewModelFor().setScreen(CustomFeedScreen.ReviewFilters)
        presenter.getViewModelFor().clearSearch()
        return O_2.a
    }

    private fun openFeedSource(context: Context, feedSource: FeedSource): O_2 {
        presenter.getViewModelFor().openSectionPreview(context, feedSource)
        return O_2.a
    }

    // Finishes right away when editing without changes, otherwise shows the overlay
    private fun handleBack(flag: u0_2<Boolean>): O_2 {
        if (presenter.getViewModelFor().isFeedEditing() && !presenter.getViewModelFor().hasUnsavedChanges()) {
            presenter.getActivity().finish()
        } else {
            setBooleanState(flag, true)
        }
        return O_2.a
    }

    private fun toggleReviewSource(feedSource: FeedSource, isAdded: Boolean): O_2 {
        if (isAdded) {
            presenter.getViewModelFor().addSource(feedSource)
        } else {
            presenter.getViewModelFor().removeSource(feedSource)
        }
        return O_2.a
    }

    private fun openAddSources(): O_2 {
        presenter.getViewModelFor().setScreen(CustomFeedScreen.AddSources)
        return O_2.a
    }

    private fun openLanding(): O_2 {
        presenter.getViewModelFor().setScreen(CustomFeedScreen.Landing)
        return O_2.a
    }

    companion object {
        private fun unwrapSourceState(state: J1_2<SourceSearchState>): SourceSearchState {
            return state.getValue_2()
        }

        private fun unwrapSourceList(state: J1_2<List<FeedSource>>): List<FeedSource> {
            return state.getValue_2()
        }

        private fun getBooleanState(state: u0_2<Boolean>): Boolean {
            return state.getValue_2()
        }

        private fun unwrapFilterState(state: J1_2<FeedSourceFilter>): FeedSourceFilter {
            return state.getValue_2()
        }

        private fun unwrapFilterList(state: J1_2<List<FeedSource>>): List<FeedSource> {
            return state.getValue_2()
        }

        /**
         * This writes the state, which invalidates any composition that reads it. Here that is the
         * overlay visibility in the Landing branch.
         */
        private fun setBooleanState(state: u0_2<Boolean>, isVisible: Boolean) {
            state.setValue(isVisible)
        }

        @JvmStatic
        fun getFeedState(state: J1_2<CustomFeedUiState>): CustomFeedUiState {
            return unwrapFeedState(state)
        }

        @JvmStatic
        fun setFlag(state: u0_2<Boolean>, value: Boolean) {
            setBooleanState(state, value)
        }

        private fun unwrapFeedState(state: J1_2<CustomFeedUiState>): CustomFeedUiState {
            return state.getValue_2()
        }
    }
}
