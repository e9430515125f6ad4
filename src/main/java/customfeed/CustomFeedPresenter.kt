/*
 * Runs the custom-feed builder inside ComposeBridgeActivity. create builds the presenter from the
 * launching intent and, when a section is passed, starts editing it in the activity-scoped view
 * model. ContentView turns the view model's flows into Compose state, and AnimatedContent hands
 * the current screen to ContentViewRenderer, which calls the page functions here. Pages get their
 * data and callbacks as parameters; apart from isFeedEditing and saveFeed, they reach the view
 * model only through those callbacks. Back goes to the view model on every screen except the
 * landing page, whose own handler takes over.
 */
package customfeed

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ViewModelLazy
import app.ads2.IntentExtras
import app.board.BoardRanking2
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposeBridgePresenter
import com.flipboard.composeBridge.PresenterType
import flipboard.core.R
import flipboard.service.Section

/**
 * Builds a custom feed (a board of chosen sources, filters and a ranking) or edits an existing one.
 * The flow has five screens, [CustomFeedScreen]; the view model keeps which one is showing, and
 * [ContentViewRenderer] draws the one that is current through the page functions below.
 */
class CustomFeedPresenter(
    activity: ComponentActivity,
    private val navFrom: String?,
) : ComposeBridgePresenter {

    /** The hosting activity; the pages finish it when the flow is done or abandoned. */
    @get:JvmName("activity")
    val activity: ComponentActivity = activity

    /** Scoped to the activity, so the flow's state survives configuration changes. */
    @get:JvmName("viewModelFor")
    val viewModelFor: CustomFeedViewModel by ViewModelLazy(
        CustomFeedViewModel::class,
        ViewModelStoreProvider(activity),
        DefaultFactoryProvider(activity),
        CreationExtrasProvider(null, activity)
    )

    /**
     * JvmName renames the property getters, so these functions can own the getActivity and
     * getViewModelFor JVM names without a clash.
     */
    fun getActivity(): ComponentActivity = activity

    fun getViewModelFor(): CustomFeedViewModel = viewModelFor

    override fun createLifecycleObserver(): DefaultLifecycleObserver = NoOpLifecycleObserver()

    @Composable
    override fun ContentView() {
        // The first read of viewModelFor creates the view model in the activity's store; later
        // reads return that same instance.
        val viewModel = getViewModelFor()
        // Each flow becomes Compose state, so a new value recomposes the code that reads it; the
        // renderer receives the four states in this order.
        val feedsState = viewModel.feedSourcesValue.collectAsState()
        val sourcesState = viewModel.filterStateValue.collectAsState()
        val filtersState = viewModel.filterSearchResultsValue.collectAsState()
        val searchTextState = viewModel.searchQueryValue.collectAsState()
        // Keyed on the State holders, not their values: the renderer is kept while the values
        // change and reads them through the holders, and it is rebuilt only if a holder is
        // replaced.
        val renderer = remember(feedsState, sourcesState, filtersState, searchTextState) {
            ContentViewRenderer(this, feedsState, sourcesState, filtersState, searchTextState)
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.surface_primary))
        ) {
            // When the screen changes, the old and new pages animate; each gets its own screen as
            // the lambda argument, so the outgoing page keeps drawing itself during the
            // transition.
            AnimatedContent(targetState = viewModel.screen, label = "custom_feed_screen") { screen ->
                renderer(this, screen)
            }
        }
        // Back on any screen but the landing page steps back to the landing page; the landing page
        // handles back itself.
        BackHandler(enabled = viewModel.screen != CustomFeedScreen.Landing) {
            viewModel.onBackPressed()
        }
    }

    /**
     * Draws the title field, the Sources and Filters sections, the ranking line and a bottom bar
     * with the finish button. Both sections compare against the single
     * uiState.expandableSectionState, so at most one is open at a time. Every change goes out
     * through the callbacks, and only isFeedEditing is read from the view model.
     */
    @Composable
    fun LandingPage(
        uiState: LandingPageUiState,
        loading: Boolean,
        title: String,
        description: String,
        subtitle: String,
        rankingOption: BoardRanking2,
        feedSources: List<FeedSource>,
        topicSources: List<TopicFeedSource>,
        onChangeScreen: (CustomFeedScreen) -> Unit,
        onOpenSource: (FeedSource) -> Unit,
        onTitleChanged: (String) -> Unit,
        onTitleEntered: () -> Unit,
        onSectionClick: (SectionState) -> Unit,
        onBack: () -> Unit,
        onComplete: () -> Unit,
    ) {
        // Always enabled here, while ContentView's handler is off on this screen, so back on the
        // landing page goes only to onBack.
        BackHandler(onBack = onBack)
        Column(modifier = Modifier.fillMaxSize()) {
            // An edited feed shows its current title; a new feed shows the fixed make-a-feed
            // heading.
            PageTopBar(
                title = if (viewModelFor.isFeedEditing) title else stringResource(R.string.custom_feeds_mvp_make_a_feed_title),
                onBack = onBack,
            )
            // weight(1f) gives the scrolling middle all the height left over, which keeps the
            // divider and button fixed at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
            ) {
                Text(
                    text = stringResource(R.string.custom_feeds_mvp_make_a_feed_description),
                    color = colorResource(R.color.text_secondary),
                    style = MaterialTheme.typography.body2,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
                // Every keystroke goes to onTitleChanged; the keyboard's Done action calls
                // onTitleEntered.
                OutlinedTextField(
                    value = title,
                    onValueChange = onTitleChanged,
                    label = { Text("Title") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onTitleEntered() }),
                    modifier = Modifier.fillMaxWidth(),
                )
                // An empty description or subtitle draws nothing, not an empty gap.
                if (description.isNotEmpty()) {
                    Text(
                        text = description,
                        color = colorResource(R.color.text_primary),
                        style = MaterialTheme.typography.body2,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                if (subtitle.isNotEmpty()) {
                    Text(
                        text = subtitle,
                        color = colorResource(R.color.text_secondary),
                        style = MaterialTheme.typography.caption,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }

                // Sources: the feed's sources, expandable, with a way to add more.
                SectionHeader(
                    title = stringResource(R.string.add_sources_row_title) + " (${feedSources.size})",
                    expanded = uiState.expandableSectionState == SectionState.Sources,
                    onClick = { onSectionClick(SectionState.Sources) },
                )
                // When open, Sources shows the sources read-only: a tap opens the source instead
                // of toggling it, and Review sources appears only once there is at least one
                // source.
                if (uiState.expandableSectionState == SectionState.Sources) {
                    SourceGrid(feedSources, selectable = false) { source, _ -> onOpenSource(source) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { onChangeScreen(CustomFeedScreen.AddSources) }) {
                            Text(stringResource(R.string.add_sources_row_title))
                        }
                        if (feedSources.isNotEmpty()) {
                            TextButton(onClick = { onChangeScreen(CustomFeedScreen.ReviewSources) }) {
                                Text("Review sources")
                            }
                        }
                    }
                } else if (feedSources.isEmpty()) {
                    // Closed and empty, the section shows a hint that leads to the add-sources
                    // screen; closed with sources, only the count in the header shows them.
                    Text(
                        text = stringResource(R.string.add_sources_row_description),
                        color = colorResource(R.color.text_secondary),
                        style = MaterialTheme.typography.caption,
                        modifier = Modifier
                            .clickable { onChangeScreen(CustomFeedScreen.AddSources) }
                            .padding(vertical = 4.dp),
                    )
                }

                // Filters: topics and domains kept in or left out, and the ranking.
                SectionHeader(
                    title = "Filters (${topicSources.size})",
                    expanded = uiState.expandableSectionState == SectionState.Filters,
                    onClick = { onSectionClick(SectionState.Filters) },
                )
                // The filter grid here ignores taps; changes are made on the review-filters screen
                // that its button opens.
                if (uiState.expandableSectionState == SectionState.Filters) {
                    SourceGrid(topicSources, selectable = false) { _, _ -> }
                    TextButton(onClick = { onChangeScreen(CustomFeedScreen.ReviewFilters) }) {
                        Text("Edit filters")
                    }
                }
                // Shown as text only; the ranking is chosen on the filters screen.
                Text(
                    text = "Sorting Option: " + rankingOptionTitle(rankingOption),
                    color = colorResource(R.color.text_primary),
                    style = MaterialTheme.typography.body2,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            }
            Divider()
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // While loading, the spinner takes the button's place, so the button cannot be
                // pressed again until loading ends.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(32.dp))
                } else {
                    // Disabled until uiState reports that both a title and sources are ready.
                    Button(
                        onClick = onComplete,
                        enabled = uiState.isTitleAndSourcesReady,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(if (viewModelFor.isFeedEditing) "Save" else stringResource(R.string.custom_feeds_mvp_selector_title))
                    }
                }
            }
        }
    }

    /**
     * Lists the chosen sources with toggles; the back arrow and Done both return to the landing
     * page through onOpenLanding, so there is no separate cancel.
     */
    @Composable
    fun ReviewSourcesPage(
        feedSources: List<FeedSource>,
        onToggle: (FeedSource, Boolean) -> Unit,
        onAddSources: () -> Unit,
        onOpenLanding: () -> Unit,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            PageTopBar(title = "Sources", onBack = onOpenLanding)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
            ) {
                SourceGrid(feedSources, selectable = true, onToggle = onToggle)
                TextButton(onClick = onAddSources) {
                    Text(stringResource(R.string.add_sources_row_title))
                }
            }
            DoneBar(onDone = onOpenLanding)
        }
    }

    /**
     * Back and Done both call onDone. A status line sits between the search field and the grid: a
     * spinner while loading, or else the first error found.
     */
    @Composable
    fun AddSourcesPage(
        searchText: String,
        sourceSearch: UiState,
        selectedSources: List<FeedSource>,
        searchResults: List<FeedSource>,
        onToggle: (FeedSource, Boolean) -> Unit,
        onAddRssFeed: (String) -> Unit,
        onClearSearch: () -> Unit,
        onSearchTextChanged: (String) -> Unit,
        onDone: () -> Unit,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            PageTopBar(title = stringResource(R.string.add_sources_row_title), onBack = onDone)
            // The search field sits outside the scrolling column, so it stays on screen while the
            // results scroll.
            SearchField(searchText, onSearchTextChanged, onClearSearch)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
            ) {
                // A typed link can be added as an RSS feed directly.
                if (searchText.startsWith("http://") || searchText.startsWith("https://")) {
                    // The whole typed text, scheme included, is passed as the feed's address.
                    TextButton(onClick = { onAddRssFeed(searchText) }) {
                        Text("Add RSS feed: $searchText")
                    }
                }
                // A delegated read of the search's load state; reading it here recomposes the page
                // when it changes.
                val loadState by sourceSearch.state
                // Only the first true branch draws, so loading hides any error, and a UiState
                // error is shown ahead of a FeedLoadState one.
                when {
                    sourceSearch is UiState.Loading || loadState is FeedLoadState.Loading ->
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(32.dp))
                        }
                    sourceSearch is UiState.Error -> ErrorText(sourceSearch.message)
                    // A delegated local cannot be smart-cast, so the type already checked is cast
                    // again explicitly.
                    loadState is FeedLoadState.Error -> ErrorText((loadState as FeedLoadState.Error).message)
                }
                // With no query the user's own followed sources are offered; with one, the results.
                val shown = if (searchText.isBlank()) selectedSources else searchResults
                // Toggles go straight to onToggle; the page keeps no selection of its own.
                SourceGrid(shown, selectable = true, onToggle = onToggle)
            }
            DoneBar(onDone = onDone)
        }
    }

    /**
     * Shows one block per filter type, each with its heading, the topics of that type and an add
     * button, followed by the ranking choice; back and Done both call onFilterComplete.
     */
    @Composable
    fun ReviewFiltersPage(
        topicSources: List<TopicFeedSource>,
        rankingOption: BoardRanking2,
        onRankingSelected: (BoardRanking2) -> Unit,
        onFilterSelected: (TopicFeedSource, Boolean) -> Unit,
        onAddFilterTopic: (FilterType) -> Unit,
        onFilterComplete: () -> Unit,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            PageTopBar(title = "Filters", onBack = onFilterComplete)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
            ) {
                for (filterType in FilterType.entries) {
                    Text(
                        text = filterTypeTitle(filterType),
                        color = colorResource(R.color.text_primary),
                        style = MaterialTheme.typography.subtitle1,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    // Each topic appears only under the heading of its own filterType.
                    SourceGrid(topicSources.filter { it.filterType == filterType }, selectable = true, onToggle = onFilterSelected)
                    // The button passes the block's own type to onAddFilterTopic.
                    TextButton(onClick = { onAddFilterTopic(filterType) }) {
                        Text(stringResource(R.string.add_button))
                    }
                }
                // The companion's ranking list needs the presenter for its titles; inside Column
                // this is the column scope, so the outer instance is named explicitly.
                showLandingPageRankingOption(this@CustomFeedPresenter, rankingOption, onRankingSelected)
            }
            DoneBar(onDone = onFilterComplete)
        }
    }

    /**
     * Adds topics of the one filter type carried by filterSearch, with a search field and a grid
     * of candidates; back and Done both call onDone.
     */
    @Composable
    fun AddFiltersPage(
        filterSearch: FeedSourceFilter,
        recommendedFilters: List<FeedSource>,
        searchResults: List<FeedSource>,
        searchText: String,
        onToggleFilter: (FilterType, FeedSource, Boolean) -> Unit,
        onClearSearch: () -> Unit,
        onSearchTextChanged: (String) -> Unit,
        onDone: () -> Unit,
    ) {
        // Read once here and reused for the heading and for every toggle below.
        val filterType = filterSearch.filter
        Column(modifier = Modifier.fillMaxSize()) {
            PageTopBar(title = filterTypeTitle(filterType), onBack = onDone)
            SearchField(searchText, onSearchTextChanged, onClearSearch)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
            ) {
                // DefaultFeedSourceFilter shows a spinner and MessageFeedSourceFilter shows its
                // message; any other kind adds nothing above the grid.
                when (filterSearch) {
                    is FeedSourceFilter.DefaultFeedSourceFilter ->
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(32.dp))
                        }
                    is FeedSourceFilter.MessageFeedSourceFilter -> ErrorText(filterSearch.message)
                    else -> Unit
                }
                // Search results once a search has come back; before that, the recommendations.
                val shown = if (filterSearch is FeedSourceFilter.ExtendedFeedSourceFilter && searchText.isNotBlank()) {
                    searchResults
                } else {
                    recommendedFilters
                }
                // The grid's toggle gets the page's filter type added, since onToggleFilter takes
                // the type as its first argument.
                SourceGrid(shown, selectable = true) { source, selected -> onToggleFilter(filterType, source, selected) }
            }
            DoneBar(onDone = onDone)
        }
    }

    /**
     * Asks before leaving with unsaved work: "save" saves (or creates) the feed, which finishes the
     * screen once the save is done; "exit" drops the work and leaves.
     */
    @Composable
    fun showLoseChangesDialog(isEditing: Boolean, onDismiss: () -> Unit, onExit: () -> Unit) {
        // Tapping outside or pressing back only calls onDismiss, so neither saving nor exiting
        // happens. The save button closes the dialog before it calls saveFeed, and its label
        // follows isEditing as on the landing page; the title comes from the shared
        // CustomFeedPresenterComposables.content.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = CustomFeedPresenterComposables.content,
            text = LoseChangesDialogText(isEditing),
            confirmButton = {
                TextButton(onClick = {
                    onDismiss()
                    viewModelFor.saveFeed()
                }) {
                    Text(if (isEditing) "Save" else stringResource(R.string.custom_feeds_mvp_selector_title))
                }
            },
            dismissButton = {
                TextButton(onClick = onExit) {
                    Text("Exit")
                }
            },
        )
    }

    /**
     * An exhaustive when over BoardRanking2 with no else, so a new ranking value fails to compile
     * until it gets a title here and a description below.
     */
    fun rankingOptionTitle(option: BoardRanking2): String = when (option) {
        BoardRanking2.personalized -> "Personalized"
        BoardRanking2.age -> "Most recent"
    }

    fun rankingOptionDescription(option: BoardRanking2): String = when (option) {
        BoardRanking2.personalized -> "Stories are ordered by what you are likely to enjoy."
        BoardRanking2.age -> "The newest stories come first."
    }

    /**
     * Titles of the two filter types, used both for the filters screen's headings and for the
     * add-filters page's top bar.
     */
    private fun filterTypeTitle(filterType: FilterType): String = when (filterType) {
        FilterType.Inclusive -> "Only include"
        FilterType.Exclusive -> "Exclude"
    }

    /**
     * A back arrow with no content description, then the title held to a single line.
     */
    @Composable
    private fun PageTopBar(title: String, onBack: () -> Unit) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    painterResource(R.drawable.ic_arrow_back),
                    contentDescription = null,
                    tint = colorResource(R.color.text_primary),
                )
            }
            Text(
                text = title,
                color = colorResource(R.color.text_primary),
                style = MaterialTheme.typography.h6,
                maxLines = 1,
            )
        }
    }

    /**
     * The whole row is the touch target; the title takes the free width, which pushes the − or +
     * sign to the end of the row.
     */
    @Composable
    private fun SectionHeader(title: String, expanded: Boolean, onClick: () -> Unit) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = colorResource(R.color.text_primary),
                style = MaterialTheme.typography.subtitle1,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = if (expanded) "−" else "+",
                color = colorResource(R.color.text_primary),
                style = MaterialTheme.typography.subtitle1,
            )
        }
    }

    /**
     * FlowRow wraps the sources onto as many lines as the width needs; selectable and onToggle are
     * passed to each source's own Item.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun <T : FeedSource> SourceGrid(sources: List<T>, selectable: Boolean, onToggle: (T, Boolean) -> Unit) {
        FlowRow(modifier = Modifier.fillMaxWidth()) {
            for (source in sources) {
                // Keyed, so a slot that shows another source starts from that source's selection.
                key(source.remoteId) { source.Item(Modifier.padding(4.dp), selectable, onToggle) }
            }
        }
    }

    /**
     * The clear button exists only while there is text, so an empty field shows no trailing icon.
     */
    @Composable
    private fun SearchField(text: String, onTextChanged: (String) -> Unit, onClear: () -> Unit) {
        OutlinedTextField(
            value = text,
            onValueChange = onTextChanged,
            singleLine = true,
            placeholder = { Text("Search") },
            trailingIcon = if (text.isNotEmpty()) {
                { TextButton(onClick = onClear) { Text("✕") } }
            } else null,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }

    /**
     * One line of message text in the brand red colour.
     */
    @Composable
    private fun ErrorText(message: String) {
        Text(
            text = message,
            color = colorResource(R.color.brand_red),
            style = MaterialTheme.typography.body2,
            modifier = Modifier.padding(vertical = 8.dp),
        )
    }

    /**
     * A divider, then a full-width Done button; every page except the landing page ends with it.
     */
    @Composable
    private fun DoneBar(onDone: () -> Unit) {
        Divider()
        Button(
            onClick = onDone,
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            Text(stringResource(R.string.done_button))
        }
    }

    companion object {
        /**
         * Builds the presenter for [ComposeBridgeActivity]; a section in the intent means that
         * board is edited, none means a new one is built.
         */
        fun create(activity: ComponentActivity, intent: Intent): CustomFeedPresenter {
            val presenter = CustomFeedPresenter(activity, IntentExtras.getNavFrom(intent))
            // Reading viewModelFor here creates the view model before any UI; with no section in
            // the intent, initializeFeedEditing is skipped.
            IntentExtras.getSection(intent)?.let { presenter.viewModelFor.initializeFeedEditing(it) }
            return presenter
        }

        /**
         * Puts no section in the intent, so create skips the editing setup.
         */
        fun openCreateCustomFeed(activity: Activity, navFrom: String) {
            val intent = ComposeBridgeActivity.createIntent(activity, PresenterType.CustomFeeds)
            IntentExtras.putNavFrom(intent, navFrom)
            activity.startActivity(intent)
        }

        /** Opens the builder for a new custom feed. */
        fun start(activity: Activity, navFrom: String) = openCreateCustomFeed(activity, navFrom)

        /**
         * The section and navFrom travel as intent extras, the ones that create reads back.
         */
        fun openEditSection(activity: Activity, section: Section, navFrom: String) {
            val intent = ComposeBridgeActivity.createIntent(activity, PresenterType.CustomFeeds)
            IntentExtras.putSection(intent, section)
            IntentExtras.putNavFrom(intent, navFrom)
            activity.startActivity(intent)
        }

        /**
         * Each returns the State's current value; a read inside composition subscribes the caller
         * to later changes.
         */
        fun feedSourcesOf(state: State<List<FeedSource>>): List<FeedSource> = state.value

        fun topicSourcesOf(state: State<List<TopicFeedSource>>): List<TopicFeedSource> = state.value

        fun filterSourcesOf(state: State<List<FeedSource>>): List<FeedSource> = state.value

        fun searchTextOf(state: State<String>): String = state.value

        /**
         * Delegates to the presenter's rankingOptionTitle, for callers that hold the presenter but
         * are outside its scope.
         */
        fun rankingTitle(presenter: CustomFeedPresenter, ranking: BoardRanking2): String =
            presenter.rankingOptionTitle(ranking)

        /** The ranking choice: one radio row per ranking, with its title and description. */
        @Composable
        fun showLandingPageRankingOption(
            presenter: CustomFeedPresenter,
            ranking: BoardRanking2,
            onSelect: (BoardRanking2) -> Unit,
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text(
                    text = "Sorting Option:",
                    color = colorResource(R.color.text_primary),
                    style = MaterialTheme.typography.subtitle1,
                    fontWeight = FontWeight.Bold,
                )
                // One row per BoardRanking2 entry, in declaration order; the row and its radio
                // button both call onSelect, even for the option already chosen.
                for (option in BoardRanking2.entries) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(option) }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selected exactly when the option equals the current ranking, so only one
                        // radio is on at a time.
                        RadioButton(selected = option == ranking, onClick = { onSelect(option) })
                        Column {
                            Text(
                                text = presenter.rankingOptionTitle(option),
                                color = colorResource(R.color.text_primary),
                                style = MaterialTheme.typography.body1,
                            )
                            Text(
                                text = presenter.rankingOptionDescription(option),
                                color = colorResource(R.color.text_secondary),
                                style = MaterialTheme.typography.caption,
                            )
                        }
                    }
                }
            }
        }
    }
}
