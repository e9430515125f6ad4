/*
 * Holds shared search state and sends search usage events. stateSubject carries SearchState
 * values, so code that publishes idle, loading or results states and code that observes them meet
 * through this one object. feedTypeLabels maps three SearchResultItem feed type constants to short
 * label strings. Each track method builds one UsageEvent in the search category with a fixed
 * action, fills its fields from the arguments and submits it at once. The track methods keep no
 * state between calls.
 */
package flipboard.gui.search

import app.rx.EventSubject
import flipboard.model.SearchResultItem
import flipboard.toolbox.usage.UsageEvent

object SearchAnalytics {
    val stateSubject = EventSubject<SearchState>()

    /**
     * Looking up a feed type other than these three keys returns null from the map.
     */
    val feedTypeLabels = hashMapOf(
        SearchResultItem.FEED_TYPE_TOPIC to "topic",
        SearchResultItem.FEED_TYPE_PROFILE to "profile",
        SearchResultItem.FEED_TYPE_MAGAZINE to "magazine"
    )

    sealed class SearchState {
        class IdleState : SearchState()
        class LoadingState : SearchState()
        // Pairs the result items with the query that produced them, so observers get both in one
        // value.
        class ResultsState(
            val searchResultItems: List<SearchResultItem>,
            val query: String,
        ) : SearchState()
    }

    fun trackEnterBar() {
        UsageEvent.create(UsageEvent.EventAction.enter_bar, UsageEvent.EventCategory.search).submit()
    }

    fun trackReceive(
        searchTerm: String,
        userInput: String,
        numOfItems: Int,
        searchType: String,
        topResultOffered: Int,
        navFrom: String,
        duration: Long,
        success: Int,
    ) {
        // apply sets every field on the new event and returns that same event, so submit runs only
        // after all fields are filled.
        UsageEvent.create(UsageEvent.EventAction.receive, UsageEvent.EventCategory.search).apply {
            set(UsageEvent.CommonEventData.search_term, searchTerm)
            set(UsageEvent.CommonEventData.item_why, userInput)
            set(UsageEvent.CommonEventData.number_items, numOfItems)
            set(UsageEvent.CommonEventData.item_type, searchType)
            set(UsageEvent.CommonEventData.top_result_offered, topResultOffered)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.time_spent, duration)
            set(UsageEvent.CommonEventData.success, success)
        }.submit()
    }

    fun trackInteract(
        searchTerm: String?,
        userInput: String?,
        type: String,
    ) {
        // searchTerm and userInput are nullable here and are passed to set unchanged.
        UsageEvent.create(UsageEvent.EventAction.interact, UsageEvent.EventCategory.search).apply {
            set(UsageEvent.CommonEventData.search_term, searchTerm)
            set(UsageEvent.CommonEventData.item_why, userInput)
            set(UsageEvent.CommonEventData.type, type)
        }.submit()
    }

    fun trackNavigate(
        searchTerm: String,
        userInput: String,
        position: Int,
        item: SearchResultItem,
        topResultSelected: Int,
        navFrom: String,
        duration: Long,
    ) {
        // type and section_id come from the chosen item's feedType and remoteid, while item_id
        // holds the list position rather than an item id.
        UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.search).apply {
            set(UsageEvent.CommonEventData.search_term, searchTerm)
            set(UsageEvent.CommonEventData.item_why, userInput)
            set(UsageEvent.CommonEventData.type, item.feedType)
            set(UsageEvent.CommonEventData.item_id, position)
            set(UsageEvent.CommonEventData.section_id, item.remoteid)
            set(UsageEvent.CommonEventData.top_result_selected, topResultSelected)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.time_spent, duration)
        }.submit()
    }
}
