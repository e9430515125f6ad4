/*
 * Builds the article list for one search tab from a section's feed load events. A reset clears the
 * shared feedList, and each added item that converts to a ValidItem is appended. On done or error,
 * the collected items, or a single loading item, are added to the tab at index through the results
 * view. Auto-loading is then set and the request is reported to SearchAnalytics. feedList comes
 * from the caller and is changed here, so it accumulates across events until a reset.
 */
package flipboard.gui.search

import app.feed.data.ValidItem
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer

internal class SectionEventConsumer(
    private val feedList: MutableList<ValidItem<FeedItem>>,
    private val searchResultsView: SearchResultsView,
    private val index: Int,
    private val section: Section
) : Consumer<Section.FeedLoadResult> {

    private fun handleEvent(event: Section.FeedLoadResult) {
        // Any other FeedLoadResult kind reaches the empty else branch and is ignored.
        when (event) {
            is Section.FeedLoadResult.SectionReset -> {
                feedList.clear()
            }
            is Section.FeedLoadResult.ItemAdded -> {
                val item = event.item.toValidItem()
                // Items that do not convert to a ValidItem are dropped.
                if (item is ValidItem<FeedItem>) {
                    feedList.add(item)
                }
            }
            is Section.FeedLoadResult.DoneEvent, is Section.FeedLoadResult.ErrorEvent -> {
                // A tab that starts with a divider and got no items shows a single loading item
                val firstItem = searchResultsView.getTabAdapter().getTabItems()[index].getOrNull(0)
                // Otherwise every collected article, possibly none, is wrapped as a
                // SectionPostListItem. feedList holds everything since the last reset, not only
                // new items. These are passed with the tab's last index as position, for example 4
                // for five items or -1 for an empty tab.
                val moreItems: List<SearchListItem> = if (firstItem !is SearchDividerItem || feedList.isNotEmpty()) {
                    feedList.map { sectionItem ->
                        SectionPostListItem(section, sectionItem)
                    }
                } else {
                    listOf(SearchLoadingItem())
                }

                // Append the result items to the tab list
                searchResultsView.appendMoreItemsFor(
                    moreItems,
                    index,
                    searchResultsView.getTabAdapter().getTabItems()[index].size - 1
                )

                // True only for an error while no article has been loaded
                val succeeded = event !is Section.FeedLoadResult.ErrorEvent
                // For example, an ErrorEvent with feedList empty passes true, while a DoneEvent,
                // or an error after articles were collected, passes false.
                searchResultsView.setAutoLoadSection(!succeeded && feedList.isEmpty())

                // Report the request to search analytics
                val requestSuccess = succeeded
                // isLoadMore separates paging requests from the first article search in the
                // reported request type.
                val requestType = if (event.isLoadMore) {
                    "more_article_request"
                } else {
                    "article_search"
                }
                // Latency runs from the view's recorded section load time to this event.
                val requestLatency = System.currentTimeMillis() - searchResultsView.getSectionLoadTime()

                // The count reported is the total size of feedList, not just this load's items.
                SearchAnalytics.trackReceive(
                    searchResultsView.getQueryTextFor(),
                    searchResultsView.getUserInput(),
                    feedList.size,
                    requestType,
                    0,
                    "main_search",
                    requestLatency,
                    if (requestSuccess) 1 else 0
                )
            }
            else -> {}
        }
    }

    override fun accept(event: Section.FeedLoadResult) {
        handleEvent(event)
    }
}
