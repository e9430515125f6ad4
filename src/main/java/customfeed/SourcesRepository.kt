/*
 * Loads feed sources from FlapService and turns each ApiResult into a LoadResult. Each network
 * call runs on Dispatchers.IO, and any non-Success response becomes a generic unknown failure.
 * getRemoteFeedSources runs the category search and the item search at the same time. It returns
 * one FeedSourceGroups per search that succeeded. getUserSources reads sections already held by
 * the session and makes no network call.
 */
package customfeed

import app.board.Board
import app.feed.data.SocialPlatform
import com.flipboard.networking.flap.data.RecommendedFilterItem
import com.flipboard.networking.flap.data.SearchCategoriesResult
import com.flipboard.networking.flap.data.SearchItemResult
import flipboard.model.SearchResultCategory
import flap.results.ApiResult
import flap.results.mapResult
import flipboard.service.UserSession
import flap.FlapService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import flap.results.LoadError
import flap.results.LoadResult

class SourcesRepository(private val flapService: FlapService) {

    /**
     * Each entry is one search strategy that getRemoteFeedSources launches concurrently, so adding
     * an entry adds another parallel request and another group to its result.
     */
    private fun createSourceFunctions(): List<suspend (query: String) -> LoadResult<FeedSourceGroups>> =
        listOf(
            this::getFlipboardFeedSources,
            this::getFlipboardFeedSourcesAllSections
        )

    private suspend fun getFlipboardFeedSources(query: String): LoadResult<FeedSourceGroups> =
        withContext(Dispatchers.IO) {
            when (val categoriesResult = flapService.searchCategories(query, limit = 50)) {
                is ApiResult.Success -> {
                    val searchResult = categoriesResult.value
                    // A null stream or null item list yields an empty list rather than a failure,
                    // so an empty search still succeeds with empty groups; items that map to
                    // Unknown are dropped.
                    val feedSources = searchResult.stream
                        ?.flatMap { it.searchResultItems ?: emptyList() }
                        ?.map(FeedSourceMappers::fromSearchItem)
                        ?.filter { it.sourceType != FeedSourceType.Unknown }
                        ?: emptyList()

                    // Types with no items are missing from the map, and orEmpty turns them into
                    // empty lists; for example, 3 topics and 1 RSS item give topicSources of size
                    // 3, rssFeedSources of size 1, and empty magazine and profile lists.
                    val mapOfFeedSources = feedSources.groupBy { it.sourceType }
                    LoadResult.Success(
                        FeedSourceGroups(
                            SocialPlatform.flipboard,
                            topicSources = mapOfFeedSources[FeedSourceType.Topic].orEmpty(),
                            magazineSources = mapOfFeedSources[FeedSourceType.Magazine].orEmpty(),
                            profileSources = mapOfFeedSources[FeedSourceType.Profile].orEmpty(),
                            rssFeedSources = mapOfFeedSources[FeedSourceType.RssFeed].orEmpty()
                        )
                    )
                }
                else -> LoadResult.Failure(LoadError.Unknown())
            }
        }

    private suspend fun getFlipboardFeedSourcesAllSections(query: String): LoadResult<FeedSourceGroups> =
        withContext(Dispatchers.IO) {
            when (val searchItemsResult = flapService.searchItems(query, limit = 200)) {
                is ApiResult.Success -> {
                    val searchItemsResponse = searchItemsResult.value
                    // Only RSS feeds are kept from this search, so the grouping below has at most
                    // one key and only rssFeedSources is filled.
                    val feedItems = searchItemsResponse.stream
                        ?.map(FeedSourceMappers::fromSearchItem)
                        ?.filter { it.sourceType == FeedSourceType.RssFeed }
                        ?: emptyList()

                    val mapOfFeedSources = feedItems.groupBy { it.sourceType }
                    LoadResult.Success(
                        FeedSourceGroups(
                            SocialPlatform.flipboard,
                            rssFeedSources = mapOfFeedSources[FeedSourceType.RssFeed].orEmpty()
                        )
                    )
                }

                else -> LoadResult.Failure(LoadError.Unknown())
            }
        }

    suspend fun addRssFeedSource(url: String): LoadResult<Board?> {
        return withContext(Dispatchers.IO) {
            // On success, the value becomes the board of the first returned feed, or null when no
            // feed came back; a failure passes through unchanged.
            flapService.addRssFeedSource(url).mapResult {
                it.feeds.firstOrNull()?.board
            }
        }
    }

    suspend fun getRecommendedFilterSources(
        filter: FilterType,
        feedTypes: List<String>,
    ): LoadResult<List<TopicFeedSource>> {
        return withContext(Dispatchers.IO) {
            when (val response = flapService.recommendedFilters(feedTypes)) {
                is ApiResult.Success -> {
                    val items = response.value.results
                    val feedSources = mutableListOf<TopicFeedSource>()
                    // Every result is mapped as a Topic source tagged with the caller's filter;
                    // null results give a successful empty list.
                    items?.forEach { feedItem ->
                        val mappedItem = FilterUtils.fromRecommendedItem(
                            item = feedItem,
                            filterType = filter,
                            feedSourceType = FeedSourceType.Topic
                        )
                        feedSources.add(mappedItem)
                    }
                    LoadResult.Success(feedSources)
                }

                else -> LoadResult.Failure(LoadError.Unknown())
            }
        }
    }

    suspend fun getRemoteFeedSources(query: String): LoadResult<List<FeedSourceGroups>> {
        return withContext(Dispatchers.IO) {
            val deferredFeedSources = createSourceFunctions().map { source ->
                async { source(query) }
            }

            // The sources run as children of this scope, so one that throws instead of returning
            // Failure makes awaitAll throw and cancels the others.
            val results = awaitAll(*deferredFeedSources.toTypedArray())
            // The call fails only when every source failed; for example, one success and one
            // failure return Success holding a single group. An empty source list would also count
            // as a failure, since 0 equals 0.
            if (results.count { it is LoadResult.Failure } == results.size) {
                LoadResult.Failure(LoadError.Unknown())
            } else {
                LoadResult.Success(
                    results.filterIsInstance<LoadResult.Success<FeedSourceGroups>>()
                        .map { it.value }
                )
            }
        }
    }

    /**
     * Runs on the caller's thread; cover-stories sections are skipped, and sections the mapper
     * cannot convert are dropped.
     */
    fun getUserSources(user: UserSession): List<FeedSource> =
        user.sections
            .filterNot { it.isCoverStories() }
            .mapNotNull(FeedSourceMappers::fromSection)
}
