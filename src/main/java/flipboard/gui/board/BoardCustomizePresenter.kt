/*
 * Builds and runs a bottom sheet in which the user chooses which topics belong to a section's
 * board or, for the cover-stories section, which topics and magazines they follow. The companion's
 * show creates the presenter. The presenter's init fills in the header, configures the topic
 * picker and starts loading data: board subsections and then customize groups for ordinary
 * sections, or followed items plus recommendations for cover stories. Picker callbacks replace
 * selectedTopics, and updateDoneButtonState enables Done only when that set differs from
 * initialTopics. Saving diffs the two sets, follows or unfollows sections or updates or creates a
 * board, then syncs the user and dismisses the sheet. bottomSheetDialog is lateinit and is
 * assigned by show, so handlers that read it must run only after show has set it.
 */
package flipboard.gui.board

import android.annotation.SuppressLint
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import app.feed.text.UiUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding4.widget.textChanges
import customfeed.CustomFeedPresenter
import dialog.AlertDialogBuilder
import ads.reporting.MagazineHelper
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLDialog
import flipboard.gui.FLSearchEditText
import flipboard.gui.IconButton
import flipboard.gui.ViewBindings
import flipboard.io.ForYouTopicManager
import flipboard.model.BoardRanking
import flipboard.model.TopicInfo
import flipboard.service.BoardCreatedEvent as BoardAddedEvent
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater as SectionFetcher
import flipboard.service.User
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import helpers.BoardUsage
import ads.reporting.TopicGroup2 as ForYouRecommendations
import flipboard.gui.section.SectionUsageTracker
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.rx.ApiSubscriber
import app.rx.LifecycleBinder as LifecycleBinding
import app.settings.FeatureSettingsFragment
import app.usage.UsageEvents
import app.math.DisplayUtils
import app.math.RxUtils
import app.math.StringFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Presenter for board customization.
 */
class BoardCustomizePresenter(
        internal val section: Section,
        val activity: FlipboardActivity,
        private val navMethod: UsageEvent.MethodEventData?,
        internal val navFrom: String,
        positiveButtonStringResId: Int,
        negativeButtonStringResId: Int) {
    /**
     * Assigned by show after construction. onSearchFocusChanged, onCancelClicked, dismissOnConfirm
     * and saveTopics read it, so a presenter that does not go through show must set this before
     * any of those handlers run.
     */
    internal lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Id of the existing board matched in loadBoardSubsections. While it is null, saveTopics
     * creates a new board instead of updating one.
     */
    internal var boardId: String? = null
    /**
     * Root topic sent to customizeBoard and createBoard. It comes from the matched board's root
     * topic, or is section.remoteId when no board matches.
     */
    internal var rootTopicId: String? = null
    /**
     * Set only on the board path, once a save response carries a section. finishEditing then skips
     * its own usage event, because saveTopics has already submitted one with success 1.
     */
    internal var saved = false
    /**
     * True only when a save created a new board. show passes it to onSheetDismissedCallback.
     */
    internal var boardCreated = false
    /**
     * Subscription to the delayed refresh started by showMembersSheet. finishEditing disposes it
     * so that no refresh runs after the sheet closes.
     */
    internal var disposable: Disposable? = null

    /**
     * Inflated with no parent, so its layout params come from setContentView in show; the lint
     * suppression covers this.
     */
    @SuppressLint("InflateParams")
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.board_topic_customize_view, null)
    /**
     * These lookups run during construction, and each !! throws if the layout lacks the id.
     */
    internal val topicPicker: TopicPickerCloud = contentView.findViewById<TopicPickerCloud>(R.id.topic_customize_picker)!!
    private val titleView: TextView = contentView.findViewById<TextView>(R.id.topic_customize_title)!!
    private val subtitleView: TextView = contentView.findViewById<TextView>(R.id.topic_customize_subtitle)!!
    internal val searchEditText: FLSearchEditText = contentView.findViewById<FLSearchEditText>(R.id.topic_customize_search_bar)!!
    private val searchIcon: View = contentView.findViewById<View>(R.id.topic_customize_search_icon)!!
    private val searchWrapper: LinearLayout = contentView.findViewById<LinearLayout>(R.id.topic_customize_search_wrapper)!!
    private val navBackButton: View = contentView.findViewById<View>(R.id.topic_customize_nav_back_button)!!
    internal val buttonsContainer: View = contentView.findViewById<View>(R.id.topic_customize_buttons_container)!!
    private val cancelButton: TextView = contentView.findViewById<TextView>(R.id.topic_customize_cancel)!!
    private val doneButton: IconButton = contentView.findViewById<IconButton>(R.id.topic_customize_done)!!
    private val maestraButton: ImageButton = contentView.findViewById<ImageButton>(R.id.customize_maestra)!!
    private val tabLayout: TabLayout = contentView.findViewById<TabLayout>(R.id.topic_customize_tab_layout)!!
    /**
     * Both dimensions are read through a delegate from contentView's resources.
     */
    private val gridSpacing: Int by ViewBindings.dimen(contentView, R.dimen.topic_grid_spacing)
    internal val bottomButtonsHeight: Int by ViewBindings.dimen(contentView, R.dimen.board_customize_bottom_buttons_height)

    /**
     * Selection as it was loaded. getTopicsDiff measures every change against this baseline.
     */
    internal var initialTopics: Set<TopicInfo> = emptySet()
    /**
     * Replaced as a whole by the picker listener, never mutated in place.
     */
    var selectedTopics: Set<TopicInfo> = emptySet()
    /**
     * Topics whose remote ids become target_id in submitUsageEvent. Loading and board saves
     * replace this list.
     */
    internal var subsections: List<TopicInfo> = emptyList()

    /**
     * Falls back to a placeholder string when the section has no display title.
     */
    internal val title: String = section.displayTitle ?: activity.getString(R.string.placeholder_title)
    /**
     * Stays -1 until a board or board info has loaded. It is sent with updateBoard and with the
     * exclusions update.
     */
    internal var boardVersion = -1
    /**
     * Remote ids already queued by showMembersSheet, so its fallback path does not fetch the same
     * magazine again.
     */
    private val shownSectionIds = ArrayList<String>()

    /**
     * Lazy, so that the same listener instance is added and later removed. Handling back clicks
     * the nav back button, which runs resetSearch, and returning true consumes the press.
     */
    private val dismissAction: FlipboardActivity.BackPressedListener by lazy {
        FlipboardActivity.BackPressedListener {
            navBackButton.performClick()
            true
        }
    }

    init {
        // Colors the inserted title. For example, with format "Tune %s" and title "Tech" the
        // header is "#Tech", start is 5 and end is 5 + 5 = 10. This depends on the text before %s
        // being copied into the result unchanged.
        val titleFormat = activity.getString(R.string.fine_tune_board_title_format)
        val headerSubtitle = if (section.isCoverStories) title else "#$title"
        val spannable = SpannableString.valueOf(StringFormatter.format(titleFormat, headerSubtitle))
        val start = titleFormat.indexOf("%s")
        val end = headerSubtitle.length + start
        spannable.setSpan(
                ForegroundColorSpan(UiUtils.getColor(activity, R.color.brand_red)),
                start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        titleView.text = spannable
        subtitleView.text =
            if (section.isCoverStories) {
                activity.getString(R.string.fine_tune_for_you_subheader)
            } else {
                activity.getString(R.string.fine_tune_board_subtitle_format, title)
            }

        // Width inside the picker's padding, minus three grid gaps. For example, a 1080 screen
        // with 24 padding on each side gives 1032, and spacing of 8 leaves 1032 - 24 = 1008 for
        // the grid.
        val totalHorizontalPadding = DisplayUtils.getScreenWidth(activity) - topicPicker.paddingLeft - topicPicker.paddingRight
        val gridWidth = totalHorizontalPadding - gridSpacing * 3
        topicPicker.configure(gridWidth, totalHorizontalPadding, R.layout.board_related_topic_row,
                R.layout.board_related_topic_view,
                if (section.isCoverStories) R.string.search_topics_tab else R.string.selected_title,
                R.string.search_magazines_tab, section.isCoverStories)
        // Tabs stay hidden unless the section is cover stories.
        tabLayout.visibility = View.GONE
        if (section.isCoverStories) {
            // For cover stories the search bar sits directly on the tab row, so its bottom margin
            // is removed.
            val params = searchWrapper.layoutParams as LinearLayout.LayoutParams
            params.bottomMargin = 0
            searchWrapper.layoutParams = params
            // Set up tabs for "following" and "more to follow"
            val tabFollowing = tabLayout.newTab()
            tabFollowing.text = activity.getText(R.string.following_title)
            val tabMore = tabLayout.newTab()
            tabMore.text = activity.getText(R.string.more_to_follow_title)
            // "More to follow" is added first, so it is position 0. That matches both the initial
            // display mode and the listener, which maps position 0 to MORE_TO_FOLLOW_ONLY.
            tabLayout.addTab(tabMore)
            tabLayout.addTab(tabFollowing)
            topicPicker.setTabDisplayMode(TopicPickerList.DisplayState.MORE_TO_FOLLOW_ONLY)
            tabLayout.getTabAt(0)?.select()
            // Each tab change switches the picker filter and logs an enter event whose type names
            // the chosen tab.
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    val event =
                            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.personalize_for_you)
                    if (tab?.position == 0) {
                        topicPicker.setTabDisplayMode(TopicPickerList.DisplayState.MORE_TO_FOLLOW_ONLY)
                        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.more_to_follow
                    } else {
                        topicPicker.setTabDisplayMode(TopicPickerList.DisplayState.FOLLOWING_ONLY)
                        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.following
                    }
                    event.submit()
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })
            tabLayout.visibility = View.VISIBLE
            // Fills the picker and the initial selection from the sections the user already
            // follows, with forceRefresh false.
            updateFollowedItemsInForYou(false)
            loadForYouRecommendations()
        } else {
            // Ordinary sections load their board subsections, and that chain then loads the
            // customize groups.
            loadBoardSubsections()
        }

        // Determine whether save changes should be enabled or disabled
        updateDoneButtonState()

        topicPicker.onSelectedTopicsChangedListener = (object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, checked: Boolean) {
                // Choosing a quasi topic switches to search mode and leaves the selection
                // unchanged.
                if (topicInfo.isQuasiTopic) {
                    // Quasi topics switch into search mode instead of being selected
                    setSearchMode(true)
                    topicPicker.refreshPicker()
                    return
                }
                this@BoardCustomizePresenter.selectedTopics = currentSelectedTopics.values.toSet()
                updateDoneButtonState()
            }
        })
        // Gaining focus enters search mode and expands the sheet.
        searchEditText.setOnFocusChangeListener { view, hasFocus -> this@BoardCustomizePresenter.onSearchFocusChanged(view, hasFocus) }
        // The debounce lets a query through only after 250 ms without typing. Each non-empty query
        // issues a request, errors become an empty list so the stream survives a failed search,
        // and ShowTopicSearchResultsConsumer passes the results to the picker.
        RxUtils.observeOnMain(searchEditText.textChanges()
                .debounce(250L, TimeUnit.MILLISECONDS))
                .flatMap { text ->
                    val query = text.toString().trim()
                    if (query.isNotEmpty()) {
                        val searchResults = if (section.isCoverStories) {
                            // Requests the larger of the two configured counts. For example, a
                            // magazine count of 5 and a topic count of 8 asks for 8 results.
                            FlipboardManager.instance.flapClient
                                    .searchForYou(query,
                                            Math.max(ConfigManager.getConfig().forYouSearchMagazineDisplayCount,
                                                    ConfigManager.getConfig().forYouSearchTopicDisplayCount))
                                    .map(ConvertCategoriesToTopicsFunction(this))
                                    .onErrorReturn { emptyList() }
                        } else {
                            // Other sections search only sections of type "topic".
                            RxUtils.observeOnMain(FlipboardManager.instance.flapClient.searchSections(query, "topic"))
                                    .map(SectionSearchToTopicsFunction(this))
                                    .onErrorReturn { emptyList() }
                        }
                        return@flatMap searchResults.doOnNext(ShowTopicSearchResultsConsumer(this))
                    }
                    // An empty query keeps search open with a refreshed picker while the field has
                    // focus, and otherwise leaves search.
                    if (searchEditText.isFocused) {
                        topicPicker.refreshPicker()
                    } else {
                        topicPicker.exitSearch()
                    }
                    // Emits nothing for an empty query, so no results consumer runs.
                    Observable.empty<List<TopicInfo>>()
                }
                .subscribe(ApiSubscriber())
        navBackButton.setOnClickListener { this@BoardCustomizePresenter.resetSearch(it) }
        cancelButton.setText(negativeButtonStringResId)
        doneButton.setText(positiveButtonStringResId)
        doneButton.setOnClickListener { this@BoardCustomizePresenter.onDoneClicked(it) }
        cancelButton.setOnClickListener { this@BoardCustomizePresenter.onCancelClicked(it) }

        // The maestraButton appears only when the manager flag is on, and it opens the exclusions
        // dialog.
        if (FlipboardManager.instance.isMaestraEnabled) {
            maestraButton.visibility = View.VISIBLE
            maestraButton.setOnClickListener { this@BoardCustomizePresenter.onShowExclusions(it) }
        } else {
            maestraButton.visibility = View.GONE
        }
    }

    // Manages the UI state around search/searchmode
    internal fun setSearchMode(enableSearchMode: Boolean) {
        // Tabs show only for cover stories and only outside search mode.
        navBackButton.visibility = if (enableSearchMode) View.VISIBLE else View.GONE
        searchIcon.visibility = if (enableSearchMode) View.GONE else View.VISIBLE
        tabLayout.visibility = if (enableSearchMode || !section.isCoverStories) View.GONE else View.VISIBLE
        if (enableSearchMode) {
            // While searching, back presses go to dismissAction, which leaves search. Leaving
            // search mode unregisters it.
            activity.addBackPressedListener(dismissAction)

            // In search mode, show the keyboard
            UiUtils.showKeyboard(searchEditText)
        } else {
            activity.removeBackPressedListener(dismissAction)
        }
    }

    // Returns the topics added and removed relative to the initial selection
    private fun getTopicsDiff(): Pair<Set<TopicInfo>, Set<TopicInfo>> {
        // Set difference uses TopicInfo equality. For example, initial {A, B} and selected {B, C}
        // give added {C} and removed {A}.
        val addedTopics = selectedTopics.subtract(initialTopics)
        val removedTopics = initialTopics.subtract(selectedTopics)
        return Pair(addedTopics, removedTopics)
    }

    private fun loadBoardSubsections() {
        // Board sections ask for their own boards; any other section fetches all boards.
        val feedEndpoint = if (section.isBoard) {
            FlipboardManager.instance.flapClient.getBoardsForSection(section)
        } else {
            FlipboardManager.instance.flapClient.getAllBoards()
        }
        RxUtils.observeOnMain(RxUtils.subscribeOnIo(feedEndpoint))
                .doOnNext { boardsResponse ->
                    val targetSection = boardsResponse.results.lastOrNull { tocSection ->
                        val sectionId = tocSection.rootTopic?.remoteid ?: return@lastOrNull false
                        Section.idsEqual(sectionId, section.meta.rootTopic ?: section.remoteId)
                    }
                    if (targetSection != null) {
                        boardId = targetSection.boardId
                        for (subsection in targetSection.subsections) {
                            // Marked selected so the picker shows them as checked.
                            subsection.isSelected = true
                        }
                        subsections = targetSection.subsections
                        rootTopicId = targetSection.rootTopic?.remoteid
                        // The root topic is left out of the picker, so it can never be deselected
                        // or removed, but it stays in subsections for the usage event.
                        val displayedTopics = targetSection.subsections.filter { t -> t.remoteid != rootTopicId }
                        topicPicker.setTopics(displayedTopics, emptyList())
                        initialTopics = displayedTopics.toSet()
                        selectedTopics = initialTopics
                        boardVersion = targetSection.version
                    } else {
                        // With no matching board, boardId stays null and the section id becomes
                        // the root topic, so a save creates a board.
                        rootTopicId = section.remoteId
                    }
                }
                .doFinally { loadCustomizeBoard() }
                .subscribe(ApiSubscriber())
    }

    // Loads preview data for customizing an existing board
    private fun loadCustomizeBoard() {
        // One reference passed to both FlattenCustomizeGroupsFunction and ShowTopicGroupConsumer
        // so that they share a value across the stream.
        val customizeGroupRef = AtomicReference<Boolean?>()
        val customizeRequest = FlipboardManager.instance.flapClient.api.customizeBoard(rootTopicId)
        val groups = RxUtils.subscribeOnIo(customizeRequest).flatMap(FlattenCustomizeGroupsFunction(customizeGroupRef))
        RxUtils.observeOnMain(groups)
                .doOnNext(ShowTopicGroupConsumer(this, customizeGroupRef))
                .doOnComplete { section.setLoading(false) }
                .subscribe(ApiSubscriber())
    }

    private fun loadForYouRecommendations() {
        // Observed on a background thread; the picker update is later posted to the view's UI
        // thread.
        RxUtils.observeOnBackground(RxUtils.subscribeOnIo(FlipboardManager.instance.flapClient.getForYouRecommendations(
                ConfigManager.getConfig().forYouRecommendedTopicDisplayCount,
                ConfigManager.getConfig().forYouRecommendedMagazineDisplayCount)))
                .doOnNext { response ->
                    val recommendedTopics = response.stream
                            ?.firstOrNull { it?.isRecommendedTopics == true }
                            ?.items
                            ?.mapNotNull { it.section }
                            ?.filter { feedSection ->
                                val remoteid = feedSection.remoteid
                                // Drops recommendations that are already in initialTopics and
                                // keeps any without a remote id. Both the topic and magazine lists
                                // use this filter.
                                remoteid == null || initialTopics.firstOrNull { Section.idsEqual(remoteid, it.remoteid) } == null
                            }
                            ?: emptyList()
                    val recommendedMagazines = response.stream
                            ?.firstOrNull { it?.isRecommendedMagazines == true }
                            ?.items
                            ?.mapNotNull { it.section }
                            ?.filter { feedSection ->
                                val remoteid = feedSection.remoteid
                                remoteid == null || initialTopics.firstOrNull { Section.idsEqual(remoteid, it.remoteid) } == null
                            }
                            ?: emptyList()
                    // Magazines' social ids are sent to getCommentary, whose results supply
                    // follower counts.
                    val magazineSocialIds = recommendedMagazines.mapNotNull { it.socialId }
                    FlipboardManager.instance.getCommentary(magazineSocialIds) { result ->
                        val topicInfos = recommendedTopics.map { TopicInfo(it) }
                        val magazineInfos = recommendedMagazines.map { TopicInfo(it) }
                        for (item in result.items) {
                            // The value of the "follower" metric, or an empty string, set on the
                            // magazine whose socialId equals the result item id.
                            val followerCount = item.profileMetrics?.firstOrNull { it.type == "follower" }?.value ?: ""
                            magazineInfos.firstOrNull { it.socialId == item.id }?.followersFormatted = followerCount
                        }
                        // post runs the picker update on the view's UI thread.
                        contentView.post {
                            topicPicker.setRecommendations(ForYouRecommendations(
                                    activity.getString(R.string.topics_recommended_for_you),
                                    activity.getString(R.string.magazines_recommended_for_you),
                                    topics = topicInfos.toMutableList(),
                                    magazines = magazineInfos.toMutableList()))
                        }
                    }
                }
                .subscribe(ApiSubscriber())
    }

    /**
     * Called from the sheet's dismiss listener. It hides the keyboard, stops the pending member
     * refresh and reports an unsaved session.
     */
    internal fun finishEditing() {
        UiUtils.hideKeyboard(activity)

        disposable?.dispose()
        // Saved sessions have already been reported by saveTopics.
        if (!saved) {
            submitUsageEvent()
        }
    }

    /**
     * success is 1 when saved and 0 otherwise. target_id joins subsection ids with commas, for
     * example "a,b".
     */
    internal fun submitUsageEvent() {
        val event = UsageEvents.create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
        event[UsageEvent.CommonEventData.success] = if (saved) 1 else 0
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.personalize
        event[UsageEvent.CommonEventData.method] = navMethod
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event[UsageEvent.CommonEventData.target_id] = subsections.joinToString(",", transform = { t -> remoteIdOf(t) })
        event[UsageEvent.CommonEventData.section_id] = section.remoteId
        event.submit()
    }

    private fun remoteIdOf(topic: TopicInfo): CharSequence = topic.remoteid

    private fun formatTopicTitle(topic: TopicInfo): CharSequence = "#${topic.title}".trimMargin()

    /**
     * Loads board info and builds a map from id to excluded flag. The root topic, or a fixed id
     * when this is the cover-stories section, starts as not excluded, and ids already excluded are
     * set to true. LinkedHashMap keeps insertion order, so ids and labels line up with list
     * positions.
     */
    private fun showExclusionsDialog() {
        RxUtils.observeOnMain(RxUtils.subscribeOnIo(FlipboardManager.instance.flapClient.api.getBoardInfo(section.sectionId)))
                .doOnNext { response ->
                    val tocSection = response.results.firstOrNull()
                    val rootTopicRemoteId = tocSection?.rootTopic?.remoteid
                    val initialRanking = tocSection?.ranking ?: BoardRanking.PERSONALIZED
                    val rankingRef = AtomicReference<BoardRanking?>()
                    rankingRef.set(initialRanking)
                    val exclusions: MutableMap<String, Boolean> = if (section.remoteId == "auth/flipboard/coverstories") {
                        mutableMapOf("flipboard/maestra%2Fcf" to false)
                    } else if (rootTopicRemoteId != null) {
                        mutableMapOf(rootTopicRemoteId to false)
                    } else {
                        LinkedHashMap()
                    }
                    // Replaces boardVersion with the fetched version, or 0 when no section came
                    // back.
                    boardVersion = tocSection?.version ?: 0
                    val excludedIds = (tocSection?.excludedSubsections ?: emptyList()).map { it.remoteid }
                    for (excludedId in excludedIds) {
                        exclusions[excludedId] = true
                    }
                    // This snapshot fixes list positions; item clicks update the map by position.
                    val ids = exclusions.keys.toTypedArray()
                    val dialog = FLDialog(activity)
                    val dialogView = LayoutInflater.from(activity).inflate(R.layout.board_exclusions_dialog, null)
                    val listView = dialogView.findViewById<ListView>(R.id.board_exclusions_list)
                    val labels = ids.map { id -> if (id == rootTopicRemoteId) "Exclude Root Topic $id" else "Exclude $id" }.toTypedArray()
                    listView.adapter = CheckableListAdapter(listView, exclusions, ids, activity, labels)
                    listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
                    listView.setOnItemClickListener { _, _, position, _ ->
                        exclusions[ids[position]] = listView.isItemChecked(position)
                    }
                    val rankingSpinner = dialogView.findViewById<Spinner>(R.id.board_exclusions_ranking_spinner)
                    val rankings = BoardRanking.entries
                    rankingSpinner.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1,
                            rankings.map { it.display })
                    // Preselects the board's current ranking, or PERSONALIZED when none is given.
                    rankingSpinner.setSelection(rankings.indexOf(rankingRef.get()))
                    rankingSpinner.onItemSelectedListener = BoardRankingSelectionListener(rankingRef, rankings)
                    val primaryButton = dialogView.findViewById<Button>(R.id.edu_sheet_action_primary)
                    // Compares final flags with excludedIds. For example, with excluded {x} and
                    // final flags x=false, y=true, the result is added [y] and removed [x].
                    primaryButton.setOnClickListener {
                        dialog.dismiss()
                        val addedExclusions = ArrayList<String>()
                        val removedExclusions = ArrayList<String>()
                        for ((id, excluded) in exclusions) {
                            if (excluded) {
                                if (!excludedIds.contains(id)) {
                                    addedExclusions.add(id)
                                }
                                continue
                            }
                            if (excludedIds.contains(id)) {
                                removedExclusions.add(id)
                            }
                        }
                        // No request is sent when neither the exclusions nor the ranking changed.
                        if (addedExclusions.isEmpty() && removedExclusions.isEmpty() && rankingRef.get() == initialRanking) {
                            return@setOnClickListener
                        }
                        val api = FlipboardManager.instance.flapClient.api
                        val sectionId = section.sectionId
                        // Locale.ROOT keeps the lowercase name independent of the device locale.
                        val rankingName = rankingRef.get()!!.name.lowercase(Locale.ROOT)
                        RxUtils.subscribeOnIo(api.updateBoardAddAndRemoveExclusionsAndRanking(sectionId, addedExclusions,
                                removedExclusions, rankingName, boardVersion))
                                .doOnComplete { SectionFetcher.fetchSection(section, true, false) }
                                .doOnError(ShowShortenErrorConsumer(this))
                                .subscribe(ApiSubscriber())
                    }
                    primaryButton.text = activity.getString(R.string.done_button)
                    val secondaryButton = dialogView.findViewById<Button>(R.id.edu_sheet_action_secondary)
                    secondaryButton.setOnClickListener { dialog.dismiss() }
                    secondaryButton.text = activity.getString(R.string.cancel_button)
                    dialog.setContentView(dialogView)
                    dialog.show()
                }
                .doOnError {
                    // Any failure while loading board info shows a toast, and no dialog opens.
                    UiUtils.showToast(activity, R.string.compose_url_shorten_error)
                }
                .subscribe(ApiSubscriber())
    }

    /**
     * Clears the search and leaves search mode.
     */
    private fun resetSearch(view: View) {
        // Clearing the text also feeds the search stream, whose empty-query branch refreshes or
        // exits the picker after the debounce.
        searchEditText.setText("")
        setSearchMode(false)
        topicPicker.exitSearch()
        // Moving focus off the field keeps the focus listener from re-entering search mode.
        contentView.requestFocus()
        UiUtils.dismissKeyboard(contentView)
    }

    /**
     * Only gaining focus is handled; losing focus changes nothing here.
     */
    private fun onSearchFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            setSearchMode(true)
            // Expand the bottom sheet to full screen while searching
            bottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            topicPicker.refreshPicker()
        }
    }

    private fun onCancelClicked(view: View) {
        // With no changes the sheet just closes; otherwise the user must confirm discarding them.
        val (addedTopics, removedTopics) = getTopicsDiff()
        if (addedTopics.isEmpty() && removedTopics.isEmpty()) {
            this@BoardCustomizePresenter.bottomSheetDialog.dismiss()
        } else {
            MagazineHelper.withTitle(AlertDialogBuilder(contentView.context), R.string.magazine_editing_discard_changes_prompt)
                    .setMessage(R.string.magazine_editing_discard_changes_message)
                    .setPositiveButton(R.string.verify_email_data_loss_confirm_button) { di, i -> this@BoardCustomizePresenter.dismissOnConfirm(di, i) }
                    .setNegativeButton(R.string.back_button, null)
                    .show()
        }
    }

    private fun onDoneClicked(view: View) {
        // A profile section must keep at least one topic.
        if (section.isProfile && selectedTopics.isEmpty()) {
            UiUtils.showToast(activity, R.string.personalize_deselect_all_error_message)
        } else {
            val (addedTopics, removedTopics) = getTopicsDiff()
            // Removing protected topics needs confirmation, and the dialog lists their titles.
            val removedProtectedTopics = removedTopics.filter { topicInfo -> ForYouTopicManager.isTopicProtected(topicInfo.remoteid) }
            if (removedProtectedTopics.isNotEmpty()) {
                // For example, removing A and B appends "\n\n#A\n#B\n" to the plural message.
                val formattedTitles = removedProtectedTopics.joinToString("\n", "\n\n", "\n", transform = { topicInfo -> formatTopicTitle(topicInfo) })
                val messageRes = if (removedProtectedTopics.size > 1)
                    R.string.personalize_for_you_confirmation_message
                else
                    R.string.personalize_for_you_confirmation_message_singular

                MagazineHelper.withTitle(AlertDialogBuilder(contentView.context), R.string.are_you_sure)
                        .setMessage(contentView.context.getString(messageRes) + formattedTitles)
                        .setPositiveButton(R.string.yes_continue_button) { di, i -> this@BoardCustomizePresenter.onSaveConfirmed(removedTopics, addedTopics, di, i) }
                        .setNegativeButton(R.string.no_back_button, null)
                        .show()
            } else if (addedTopics.isEmpty() && removedTopics.isEmpty()) {
                // Nothing changed, so the sheet closes without a request.
                bottomSheetDialog.dismiss()
            } else {
                saveTopics(removedTopics, addedTopics, boardVersion)
            }
        }
    }

    private fun onSaveConfirmed(topicsToRemove: Set<TopicInfo>, topicsToAdd: Set<TopicInfo>, di: android.content.DialogInterface, which: Int) {
        saveTopics(topicsToRemove, topicsToAdd, boardVersion)
    }

    private fun onShowExclusions(view: View) {
        showExclusionsDialog()
    }

    /**
     * Shows progress and disables Done until doFinally restores both.
     */
    private fun saveTopics(topicsToRemove: Set<TopicInfo>, topicsToAdd: Set<TopicInfo>, version: Int) {
        doneButton.showProgress(null)
        doneButton.isEnabled = false
        // Cover-stories changes go through the user's follow state inside fromCallable, so they
        // run only when the chain is subscribed.
        val saveRequest: Observable<*> = if (section.isCoverStories) {
            // Protected topics that resolve to topic sections are unfollowed through
            // ForYouTopicManager first, and the follow request is chained after that.
            val protectedTopicSections = topicsToRemove
                    .filter { topicInfo -> ForYouTopicManager.isTopicProtected(topicInfo.remoteid) }
                    .map { topicInfo -> FlipboardManager.instance.user.getSectionById(topicInfo.remoteid) }
                    .filter { it.isTopic }
            var followRequest = Observable.fromCallable {
                for (topic in topicsToRemove) {
                    val sectionToRemove = FlipboardManager.instance.user.getSectionById(topic.remoteid)
                    FlipboardManager.instance.user.unfollowSection(sectionToRemove, true, "personalize_sheet", null, null, section.remoteId)
                }
                topicsToAdd.forEachIndexed { index, topic ->
                    val sectionToAdd = FlipboardManager.instance.user.getSectionById(topic.remoteid, topic.feedType, topic.title, topic.service, null, false)
                    sectionToAdd.sectionInfo.image = topic.tileImage
                    sectionToAdd.meta.setAuthorDisplayName(topic.author)
                    // The third argument is true only for the last added topic. For example, with
                    // 3 topics only index 2 passes true.
                    FlipboardManager.instance.user.followSection(sectionToAdd, true, index == topicsToAdd.size - 1,
                            "personalize_sheet", null, section.remoteId, false)
                }
            }
            if (protectedTopicSections.isNotEmpty()) {
                followRequest = ForYouTopicManager.unfollowTopics(protectedTopicSections, "personalize_sheet")
                        .flatMap(PassThroughObservableFunction(followRequest))
            }
            RxUtils.applySchedulers(followRequest)
        } else {
            val boardRequest = if (boardId != null) {
                // An empty list is sent as null.
                val addedIds = if (topicsToAdd.isNotEmpty()) topicsToAdd.map { it.remoteid } else null
                val removedIds = if (topicsToRemove.isNotEmpty()) topicsToRemove.map { it.remoteid } else null
                FlipboardManager.instance.flapClient.api.updateBoard(boardId, addedIds, removedIds, version)
            } else {
                // Create a board
                val topicIds = topicsToAdd.map { it.remoteid } + rootTopicId
                FlipboardManager.instance.flapClient.api.createBoard(section.displayTitle, rootTopicId, topicIds)
            }
            RxUtils.observeOnMain(RxUtils.subscribeOnIo(boardRequest))
                    .doOnNext { boardsResponse ->
                        val tocSection = boardsResponse.results.firstOrNull()
                        // The flags and the usage event apply only when the response carries a
                        // section.
                        if (tocSection != null) {
                            saved = true
                            subsections = tocSection.subsections
                            // A null boardId means this save created the board, so it posts
                            // BoardAddedEvent and tracks the creation.
                            if (boardId == null) {
                                boardCreated = true
                                FlipboardManager.instance.eventBus.post(BoardAddedEvent(FlipboardManager.instance.user, tocSection.remoteid))
                                BoardUsage.trackBoardCreated("topical_board", 1, navFrom, tocSection)
                            }
                            submitUsageEvent()
                        }
                    }
        }
        // Both paths then sync the user. SYNC_SUCCEEDED or SYNC_NOT_REQUIRED refetches the
        // section, and any other status asks the user to retry.
        RxUtils.observeOnMain(saveRequest.flatMap { FlipboardManager.instance.user.sync() })
                .doOnNext { syncResult ->
                    if (syncResult != UserSession.SyncStatus.SYNC_SUCCEEDED && syncResult != UserSession.SyncStatus.SYNC_NOT_REQUIRED) {
                        UiUtils.showToast(activity, R.string.please_try_again_later)
                    } else {
                        UiUtils.showToast(activity, R.string.magazine_editing_updated_item_toast)
                        SectionFetcher.fetchSection(section, true, false)
                    }
                }
                .doFinally {
                    // doFinally also runs on error, so the button recovers and the sheet always
                    // closes.
                    doneButton.hideProgress()
                    doneButton.isEnabled = true
                    bottomSheetDialog.dismiss()
                }
                .subscribe(ApiSubscriber())
    }

    internal fun updateDoneButtonState() {
        val (addedTopics, removedTopics) = getTopicsDiff()

        // Any difference enables Done; when disabled it is drawn at 0.6 alpha.
        val enabled = !(addedTopics.isEmpty() && removedTopics.isEmpty())
        doneButton.isEnabled = enabled
        doneButton.alpha = if (enabled) 1f else 0.6f
    }

    private fun updateFollowedItemsInForYou(forceRefresh: Boolean) {
        // Show the followed topics and magazines in the For You tab
        activity.lifecycleScope.launch(Dispatchers.Default) {
            val followedTopicSections = FlipboardManager.instance.user.sections
                    .filter { i -> i.isTopic }
            val followedTopics = followedTopicSections
                    .map { section -> TopicInfo(section.sectionInfo).also { topicInfo -> topicInfo.isSelected = true } }
            val followedMagazineSections = FlipboardManager.instance.user.sections
                    .filter { i -> i.isMagazine }
            val followedMagazines = followedMagazineSections
                    .map { section -> TopicInfo(section.sectionInfo).also { topicInfo ->
                        topicInfo.isSelected = true
                        topicInfo.author = section.authorDisplayName
                    }}
            val combinedList = followedTopics + followedMagazines
            subsections = combinedList
            initialTopics = combinedList.toSet()
            selectedTopics = initialTopics
            launch(Dispatchers.Main, block = UpdateFollowedItemsCoroutine(forceRefresh, this@BoardCustomizePresenter,
                    followedMagazines, followedTopics, followedMagazineSections))
        }
    }

    /**
     * Picks up to 6 followed magazines that lack an author or image, preferring those currently
     * visible, fetches them, and refreshes the followed items with force two seconds after the
     * fetch completes.
     */
    internal fun showMembersSheet(magazineSections: List<Section>) {
        val layoutManager = topicPicker.layoutManager as GridLayoutManager
        val topVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        var sectionsToFetch: List<Section> = emptyList()

        // findFirstVisibleItemPosition returns -1 when nothing is visible, which skips straight to
        // the fallback.
        if (topVisiblePosition > -1) {
            // Visible items that still miss an author or an image
            val visibleTopicItems = topicPicker.topicPickerList?.visibleRows
                    ?.let { RxUtils.safeSubList(it, topVisiblePosition, layoutManager.findLastVisibleItemPosition() + 1) }
                    ?.filterIsInstance<TopicPickerList.TopicInfoRow>()
                    ?.filter { item -> !(item.topicInfo.author != null && item.topicInfo.tileImage != null) }
                    ?.take(6)
                    ?: emptyList()
            sectionsToFetch = magazineSections.filter { section ->
                visibleTopicItems.firstOrNull { item -> item.topicInfo.remoteid == section.remoteId } != null
            }
        }
        // The fallback takes the first 6 magazines missing an author or image that have not
        // already been queued.
        if (sectionsToFetch.isEmpty()) {
            sectionsToFetch = magazineSections.filter { section ->
                !(section.authorDisplayName != null && section.sectionInfo.image != null || shownSectionIds.contains(section.remoteId))
            }.take(6)
        }
        if (sectionsToFetch.isNotEmpty()) {
            shownSectionIds.addAll(sectionsToFetch.map { it.remoteId })
            // The serialized subject receives the fetch results. It is bound to the activity's
            // lifecycle and delayed 2 seconds, and it is subscribed before fetchSections starts so
            // that no emission is missed.
            val fetchSubject = PublishSubject.create<Any>().toSerialized()
            val delayedResult = LifecycleBinding.bind(fetchSubject, activity).delay(2L, TimeUnit.SECONDS)
            RxUtils.observeOnMain(RxUtils.subscribeOnIo(delayedResult))
                    .doOnSubscribe { subscription -> disposable = subscription }
                    .doOnComplete { updateFollowedItemsInForYou(true) }
                    .doOnError { }
                    .subscribe(ApiSubscriber())
            SectionFetcher.fetchSections(sectionsToFetch, false, false, 0, observer = fetchSubject)
        }
    }

    private fun dismissOnConfirm(di: android.content.DialogInterface, which: Int) {
        bottomSheetDialog.dismiss()
    }

    companion object {
        /**
         * Shows a bottom sheet for customizing the topics of a section.
         */
        fun show(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String,
                 positiveButtonStringResId: Int = R.string.save_changes_button_title, negativeButtonStringResId: Int = R.string.cancel_button,
                 onSheetDismissedCallback: (Boolean) -> Unit = {}) {
            // With that setting on, profile sections open the custom feed editor instead of this
            // sheet.
            if (section.isProfile && FeatureSettingsFragment.editFlipboardSetting.isEnabled()) {
                CustomFeedPresenter.openEditSection(activity, section, navFrom)
            } else {
                val presenter = BoardCustomizePresenter(section, activity, navMethod, navFrom, positiveButtonStringResId, negativeButtonStringResId)
                val bottomSheetDialog = BottomSheetDialog(activity)
                val height = activity.contentRoot.height
                // Peek at two thirds of the window height
                val maxHeight = (height * 2f / 3f).toInt()
                val hiddenHeight = height - maxHeight
                val buttonsContainer = presenter.buttonsContainer
                val buttonsHeight = presenter.bottomButtonsHeight
                bottomSheetDialog.behavior.peekHeight = maxHeight
                // BottomSheetSlideCallback receives the same measurements to reposition the
                // buttons as the sheet moves.
                bottomSheetDialog.behavior.addBottomSheetCallback(BottomSheetSlideCallback(buttonsContainer, height, buttonsHeight, hiddenHeight))
                bottomSheetDialog.setOnShowListener {
                    buttonsContainer.y = (height - buttonsHeight - hiddenHeight).toFloat()
                }
                bottomSheetDialog.setOnDismissListener {
                    // The callback sees boardCreated before finishEditing reports and cleans up.
                    onSheetDismissedCallback(presenter.boardCreated)
                    presenter.finishEditing()
                }
                // The content is given the full window height; only peekHeight of it shows at
                // first.
                bottomSheetDialog.setContentView(presenter.contentView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
                // Set before show, so dialog handlers can reach the sheet.
                presenter.bottomSheetDialog = bottomSheetDialog
                bottomSheetDialog.show()
                SectionUsageTracker.trackSheetShown(section, navFrom, section.sectionInfo.subsections)
            }
        }
    }
}
