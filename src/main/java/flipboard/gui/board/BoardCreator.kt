/*
 * Builds a board-creation panel that lists recommended and editorial topics and lets the user
 * search for a topic to turn into a board. loadRecommendedBoards fetches recommendations, and
 * buildBoards drops titles already among favorites or user sections, adds headers and a trailing
 * placeholder, and stores the result in boardInfos. Text typed into the search field is debounced
 * and searched, and the results replace the list. Clearing the field restores boardInfos. A host
 * calls updateVisibleArea with a 0..1 fraction to fade the mask, input, bottom line and icon, and
 * reads textScale and inputOffset to follow how auto-sizing shrank the hint.
 */
package flipboard.gui.board

import app.rx.LifecycleBinder
import app.rx.ApiSubscriber
import app.feed.text.UiUtils
import app.math.DisplayUtils
import app.math.observeOnMain
import util.lerp
import app.ads2.AutoSizeText
import app.ads2.FirstLaunchHelper
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.abtest.SearchTopicsOverride
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSearchEditText
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.bindColor
import flipboard.gui.bindString
import flipboard.model.TopicInfo
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.AccountUserService
import flipboard.service.UserServiceEvent
import flipboard.toolbox.usage.UsageEvent
import flipboard.io.CacheManager as FavoritesAndOptOuts
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.rxjava3.core.Observable

/**
 * The callback is nullable; when it is null, picking a board only hides the keyboard.
 */
class BoardCreator(private val activity: FlipboardActivity, onCreateBoard: ((TopicInfo) -> Unit)?) {
    /**
     * These thresholds are fractions of the visible area passed to updateVisibleArea and decide
     * where each fade starts.
     */
    private val maskStartArea = 0.2F
    private val searchIconStartArea = 0.9F
    private val bottomLineStartArea = 0.75F
    /**
     * textScale and inputOffset are fixed once in init after the hint is auto-sized.
     */
    private val textScale: Float
    private val inputOffset: Float
    /**
     * Holds the previous updateVisibleArea argument so the keyboard-hiding rule can compare
     * against it.
     */
    private var lastVisibleArea = 0F

    private var recommendedBoards: RecommendedBoards? = null
    private val rootView: View = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)
    private val maskView: View = rootView.findViewById<View>(R.id.board_creator_mask)!!
    private val searchIconView: FLChameleonImageView = rootView.findViewById<FLChameleonImageView>(R.id.board_creator_search_icon)!!
    private val searchInput: FLSearchEditText = rootView.findViewById<FLSearchEditText>(R.id.board_creator_input)!!
    private val bottomLineView: View = rootView.findViewById<View>(R.id.board_creator_bottom_line)!!
    private val boardsList: BoardsRecyclerView = rootView.findViewById<BoardsRecyclerView>(R.id.board_creator_boards_list)!!
    private val loadingView: View = rootView.findViewById<View>(R.id.board_creator_loading_indicator)!!
    private val loadFailedStub: ViewStub = rootView.findViewById<ViewStub>(R.id.board_creator_loading_failed_viewstub)!!
    private var loadFailedView: LoadingFailedViewHolder? = null
    private val forYouTitle by rootView.bindString(R.string.vertical_group_for_you)
    private val popularTitle by rootView.bindString(R.string.vertical_group_popular)
    private val relatedTitle by rootView.bindString(R.string.related_title)
    private val findMorePlaceholder by rootView.bindString(R.string.find_more_verticals_placeholder)
    private val createPlaceholder by rootView.bindString(R.string.vertical_create_placeholder_title)
    private val brandColor by rootView.bindColor(R.color.brand_red)
    private val reducedContrastColor = UiUtils.resolveThemeColor(activity, R.attr.buttonReducedContrast)
    /**
     * The base list that showBoards compares by identity to tell it apart from search results.
     */
    private var boardInfos: List<TopicInfo> = emptyList()

    /**
     * A single non-clickable-looking row shown whenever showBoards receives an empty list.
     */
    private val noResultsBoards by lazy {
        listOf(BoardsRecyclerView.CustomBoardInfo(activity.getString(R.string.no_results), R.attr.textSecondary))
    }
    private var hasQuery = false
    /**
     * True whenever showBoards was last handed the boardInfos instance itself, including before
     * any load, and false for search results; the back-press listener reads it.
     */
    private var showingNoResults = true

    /**
     * When topic locales are not allowed, the search field is disabled, the search icon is hidden
     * and the "for you" section is skipped.
     */
    private val hasVerticalFilter = !FlipboardManager.instance.isTopicLocaleAllowed()

    init {
        // Loading starts as soon as the creator is constructed, before the view is attached.
        loadRecommendedBoards()
        // Tapping the placeholder row focuses the search field when locales are allowed;
        // otherwise, including every normal topic row, the keyboard is hidden and the topic goes
        // to the callback.
        boardsList.onBoardClick = { boardInfo ->
            if (boardInfo is BoardsRecyclerView.CustomBoardInfo && FlipboardManager.instance.isTopicLocaleAllowed()) {
                UiUtils.showKeyboard(searchInput)
            } else {
                UiUtils.hideKeyboard(rootView)
                onCreateBoard?.invoke(boardInfo)
            }
        }
        boardsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var scrollState = RecyclerView.SCROLL_STATE_IDLE
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Hides the keyboard only on the transition out of idle, so it happens once per
                // scroll gesture rather than on every state change.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    UiUtils.hideKeyboard(boardsList)
                }
                scrollState = newState
            }
        })
        searchInput.isEnabled = !hasVerticalFilter
        searchInput.setHintTextColor(UiUtils.resolveThemeColor(activity,
            if (hasVerticalFilter) R.attr.textPrimary else R.attr.textTertiary
        ))
        // The override check comes first, so it wins even when the vertical filter is active.
        val hintRes = when {
            SearchTopicsOverride.isOverrideB -> R.string.find_your_passion_title_more_topics
            hasVerticalFilter -> R.string.find_your_passion_title_intl
            else -> R.string.find_your_passion_title
        }
        searchInput.hint = activity.getString(hintRes).uppercase()
        // Keeps typed text uppercase to match the uppercased hint.
        searchInput.filters = arrayOf(InputFilter.AllCaps())
        // Each change waits 250 ms of quiet before a search is made, so fast typing produces one
        // request.
        searchInput
                .textChanges()
                .debounce(250, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .flatMap { text ->
                    val query = text.toString().trim()
                    // A blank or whitespace-only query restores the base list directly and emits
                    // nothing downstream.
                    if (query.isNotEmpty()) {
                        FlipboardManager.instance.contentService.searchTopics(query, "vertical")
                                .flatMap { searchResultCategories: List<SearchResultCategory> ->
                                    FavoritesAndOptOuts.load()
                                            .map { (favorites) ->
                                                val topics = ArrayList<TopicInfo>()
                                                // Titles already shown as favorites or user sections
                                                // are excluded, so a topic the user already follows
                                                // does not reappear as a suggestion.
                                                val boardTitlesOnDisplay = (favorites + FlipboardManager.instance.userRepository.sections)
                                                        .mapNotNull { it.displayTitle }
                                                // Only the first category is used, and only items of
                                                // topic feed type; with no categories the list stays
                                                // empty and showBoards shows the no-results row.
                                                searchResultCategories.firstOrNull()?.searchResultItems?.filter { item ->
                                                    !boardTitlesOnDisplay.contains(item.title) && item.feedType == SearchResultItem.FEED_TYPE_TOPIC
                                                }?.let { items ->
                                                    // results after the first one not starting with the query go under the "related" header
                                                    var isRelated = false
                                                    // For query "COOK" and items Cooking, Cookies, Food,
                                                    // Recipes: the first two are plain, a related header
                                                    // goes before Food, and Food and Recipes are flagged
                                                    // related. A null title never starts the related
                                                    // part.
                                                    for (item in items) {
                                                        if (!isRelated) {
                                                            val title = item.title
                                                            if (title != null && !title.startsWith(query, true)) {
                                                                topics.add(BoardsRecyclerView.HeaderInfo(relatedTitle, true))
                                                                isRelated = true
                                                            }
                                                        }
                                                        val info: TopicInfo = BoardsRecyclerView.SearchResultTopicInfo(isRelated)
                                                        info.feedType = "topic"
                                                        info.remoteid = item.remoteid as String
                                                        info.title = item.title
                                                        info.customizationType = item.customizationType
                                                        topics.add(info)
                                                    }
                                                }
                                                // Returned even when empty so showBoards still runs
                                                // and the no-results row replaces stale results.
                                                topics
                                            }
                                            .observeOnMain()
                                            .doOnNext { showBoards(it) }
                                }
                                .onErrorResumeNext { _: Throwable -> Observable.empty<ArrayList<TopicInfo>>() }
                    } else {
                        // Called as a side effect here because the branch returns an empty
                        // observable and nothing reaches the subscriber.
                        showBoards(boardInfos)
                        Observable.empty<ArrayList<TopicInfo>>()
                    }
                }
                .subscribe(ApiSubscriber())
        // Swaps the icon between search and clear and records hasQuery, which decides what tapping
        // the icon does.
        searchInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (s?.isNotEmpty() != true) {
                    hasQuery = false
                    searchIconView.setImageResource(R.drawable.search)
                    searchIconView.setDefaultColor(brandColor)
                } else {
                    hasQuery = true
                    searchIconView.setImageResource(R.drawable.icon_clear)
                    searchIconView.setDefaultColor(reducedContrastColor)
                }
            }
        })
        val res = activity.resources
        val borderInside = res.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)
        // The hint must fit the screen width minus the inner border, and minus the icon width when
        // the icon is shown.
        var availableWidth = DisplayUtils.getScreenWidth() - borderInside
        if (hasVerticalFilter) {
            searchIconView.visibility = View.GONE
        } else {
            searchIconView.setOnClickListener {
                if (hasQuery) {
                    searchInput.setText(null)
                } else {
                    UiUtils.showKeyboard(searchInput)
                }
            }
            availableWidth -= res.getDimensionPixelSize(R.dimen.home_carousel_board_creation_page_search_icon_width)
        }
        // The size before fitting is kept so the shrink ratio can be derived from it.
        val beforeTextSize = searchInput.textSize
        AutoSizeText.fitText(searchInput, searchInput.hint.toString(),
                availableWidth,
                res.getDimensionPixelSize(R.dimen.home_carousel_board_creation_page_header_min_text_size),
                DisplayUtils.displayMetrics.density)
        val afterTextSize = searchInput.textSize
        // For example, 40 px shrunk to 30 px gives a textScale of 0.75, and a 16 px border gives
        // an inputOffset of 16 × 0.25 = 4.
        textScale = afterTextSize / beforeTextSize
        inputOffset = borderInside * (1 - textScale)
        // Starts fully hidden: mask fully opaque and the input, bottom line and icon invisible.
        updateVisibleArea(0F)
        // Each cache update rebuilds the list from the new favorites, which also clears any search
        // in progress.
        LifecycleBinder.bindTo(FavoritesAndOptOuts.events(), rootView)
                .observeOnMain()
                .doOnNext { userCacheEvent ->
                    if (userCacheEvent is FavoritesAndOptOuts.CacheEvent.CacheUpdatedEvent) {
                        buildBoards(userCacheEvent.userCache.favorites)
                    }
                }
                .subscribe(ApiSubscriber())
        // While search results are shown, back clears the field and consumes the press; the
        // cleared text then flows through the search pipeline and restores the base list.
        val backPressedListener = FlipboardActivity.OnBackPressedListener {
            if (!showingNoResults) {
                searchInput.setText(null)
                true
            } else {
                false
            }
        }
        // The back listener exists only while the view is attached, so a detached panel never
        // intercepts back presses.
        rootView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                activity.addBackPressedListener(backPressedListener)
                val userServiceEvents = AccountUserService.events()
                        .filter { it is UserServiceEvent }
                        .map { it as UserServiceEvent }
                // Any user service event triggers a fresh load of recommended boards.
                LifecycleBinder.bindTo(userServiceEvents, getRootView())
                        .observeOnMain()
                        .doOnNext { loadRecommendedBoards() }
                        .subscribe()
                LifecycleBinder.bindTo(FlipboardManager.instance.eventBus.events(), getRootView())
                        .observeOnMain()
                        .doOnNext(RefreshCallback(this@BoardCreator))
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                activity.removeBackPressedListener(backPressedListener)
            }
        })
    }

    fun getRootView(): View = rootView

    /** Loads the recommended boards again and rebuilds the list from them. */
    fun reloadBoards() = loadRecommendedBoards()

    /**
     * Ratio of the fitted hint text size to the original size, at most 1 when the hint was shrunk.
     */
    fun getTextScale(): Float = textScale

    /**
     * Horizontal shift equal to the inner border times the amount the text shrank.
     */
    fun getInputOffset(): Float = inputOffset

    /**
     * Submits a first-launch usage event with the enter action.
     */
    fun trackEnterUsage() {
        FirstLaunchHelper
                .createFirstLaunchEvent(UsageEvent.EventAction.enter)
                .submit()
    }

    /**
     * visibleArea runs from 0 (hidden) to 1 (fully shown). The mask is fully opaque at 0, half
     * transparent at 0.1 and hidden above 0.2.
     */
    fun updateVisibleArea(visibleArea: Float) {
        // update mask visibility
        if (visibleArea <= maskStartArea) {
            maskView.alpha = (maskStartArea - visibleArea) / maskStartArea
            maskView.visibility = View.VISIBLE
        } else {
            maskView.visibility = View.INVISIBLE
        }

        // update search input visibility
        if (visibleArea >= 0.999f) {
            searchInput.visibility = View.VISIBLE
        } else {
            searchInput.visibility = View.INVISIBLE
            // The keyboard is hidden only if the previous call was also below the threshold, so
            // the first step down from full visibility leaves it open.
            if (lastVisibleArea < 0.999f) {
                UiUtils.hideKeyboard(searchInput)
            }
        }

        lastVisibleArea = visibleArea

        // update bottom line visibility
        if (visibleArea >= bottomLineStartArea) {
            // The bottom line fades in over the last quarter: 0.75 gives alpha 0, 0.875 gives 0.5
            // and 1 gives 1.
            bottomLineView.alpha = (visibleArea - bottomLineStartArea) / (1 - bottomLineStartArea)
            bottomLineView.visibility = View.VISIBLE
        } else {
            bottomLineView.visibility = View.INVISIBLE
        }

        // A GONE icon means the vertical filter hid it in init, so it must not be made visible
        // here.
        if (searchIconView.visibility == View.GONE) {
            return
        }

        // update search icon visibility
        if (visibleArea >= searchIconStartArea) {
            // Progress is 0 at 0.9, 0.5 at 0.95 and 1 at 1; it drives the alpha and is passed to
            // lerp with the measured width and 0 for the slide.
            val progress = (visibleArea - searchIconStartArea) / (1 - searchIconStartArea)
            searchIconView.translationX = lerp(progress, searchIconView.measuredWidth.toFloat(), 0f)
            searchIconView.alpha = progress
            searchIconView.visibility = View.VISIBLE
        } else {
            searchIconView.visibility = View.INVISIBLE
        }
    }

    fun showBoards(boardsList: List<TopicInfo>) {
        // Uses identity, not equality, so an equal-looking search result list still counts as
        // results.
        showingNoResults = boardsList === boardInfos
        this.boardsList.setBoards(
                if (boardsList.isEmpty()) noResultsBoards else boardsList
        )
        // Jumps back to the top so a new list never opens partway down.
        this.boardsList.scrollToPosition(0)
    }

    /**
     * Titles of the given sections are collected first so that any recommendation with a matching
     * title is left out.
     */
    private fun buildBoards(userFavoritesList: List<Section>) {
        val boardTitlesOnDisplay = mutableListOf<String>()
        userFavoritesList.forEach { section ->
            section.displayTitle?.let {
                boardTitlesOnDisplay.add(it)
            }
        }

        mutableListOf<TopicInfo>().let { list ->
            // recommended section
            if (!hasVerticalFilter) {
                recommendedBoards?.run {
                    val recommendedResultsFromResults = recommendedResults?.filter {
                        !boardTitlesOnDisplay.contains(it.title)
                    }
                    if (recommendedResultsFromResults?.isNotEmpty() == true) {
                        list.add(BoardsRecyclerView.HeaderInfo(forYouTitle))
                        list.addAll(recommendedResultsFromResults)
                    }
                }
            }
            // editorial section
            recommendedBoards?.run {
                val editorialResultsFromResults = editorialResults?.filter {
                    !boardTitlesOnDisplay.contains(it.title)
                }
                if (editorialResultsFromResults?.isNotEmpty() == true) {
                    // The popular header is added only when rows come before it, so editorial rows
                    // at the top need no header.
                    if (list.isNotEmpty()) {
                        list.add(BoardsRecyclerView.HeaderInfo(popularTitle))
                    }
                    list.addAll(editorialResultsFromResults)
                }
            }

            // The placeholder is always appended last, so boardInfos is never empty and the
            // no-results row never replaces it.
            val placeholder = if (FlipboardManager.instance.isTopicLocaleAllowed()) {
                findMorePlaceholder
            } else {
                createPlaceholder
            }
            list.add(BoardsRecyclerView.CustomBoardInfo(placeholder))
            boardInfos = list
        }
        // Clearing the field drops any active search so the rebuilt list is what the user sees.
        searchInput.setText(null)
        showBoards(boardInfos)
    }

    private fun loadRecommendedBoards() {
        loadingView.visibility = View.VISIBLE
        loadFailedView?.hide()
        // Starts as an empty list; it is handed to LoadBoardSectionsFunction and read once the
        // combined stream emits, then joined with the user's sections for filtering.
        val loadedFavorites = AtomicReference<List<Section>?>(emptyList())
        FlipboardManager.instance.userRepository
                .recommendedBoards
                .flatMap(LoadBoardSectionsFunction(loadedFavorites))
                .observeOnMain()
                .doOnNext { board ->
                    recommendedBoards = board
                    buildBoards(loadedFavorites.get()!! + FlipboardManager.instance.userRepository.sections)
                }
                .doOnTerminate {
                    loadingView.visibility = View.GONE
                    loadFailedView?.hide()
                }
                .doOnError {
                    loadingView.visibility = View.GONE
                    // The stub is inflated only once, and the held view is reused on later
                    // failures; its retry action starts a new load.
                    if (loadFailedView == null) {
                        loadFailedView = LoadingFailedViewHolder(loadFailedStub.inflate()) { loadRecommendedBoards() }
                    }
                    loadFailedView?.show()
                }
                .subscribe(ApiSubscriber())
    }
}
