/*
 * Turns custom-feed edits into board calls on the FlapService and maps each response to a single
 * BoardInfo. Create and update both pass the topic sources through buildFilters, which builds one
 * AND expression of an include-any and an exclude-none section filter, and then send it as JSON.
 * Update compares the new values with a CustomFeedBundle that holds the board as last loaded,
 * including its version, and sends only the differences. Each result keeps its LoadResult wrapper
 * and yields the first board in the response, or null when the response lists none.
 */
package customfeed

import app.board.BoardFilter
import app.board.BoardInfo
import app.board.BoardRanking2
import app.board.FilterFunction
import app.board.FilterOperator
import app.math.nullIfBlank
import extensions.nullIfEmpty
import flap.FlapService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import flap.results.LoadResult
import flap.results.mapResult

/**
 * Creates, loads and updates boards through the [FlapService].
 */
class BoardRepository(
    private val flapService: FlapService
) {

    suspend fun createNewBoard(
        title: String,
        description: String,
        ranking: BoardRanking2,
        subsectionIds: List<String>,
        filters: List<TopicFeedSource>,
    ): LoadResult<BoardInfo?> {
        val combinedFilters = buildFilters(filters).toJsonElement()
        return flapService.createBoard(
            title,
            description,
            ranking.name,
            subsectionIds,
            combinedFilters
        ).mapResult {
            // A response with an empty boardInfo list gives a successful null rather than an
            // error.
            it.boardInfo.firstOrNull()?.toModel()
        }
    }

    suspend fun getExistingBoard(boardId: String): LoadResult<BoardInfo?> {
        return withContext(Dispatchers.IO) {
            flapService.getBoard(boardId).mapResult { boardResponse ->
                boardResponse.boardInfo.firstOrNull()?.toModel()
            }
        }
    }

    suspend fun updateExistingBoard(
        existingBoardInfo: CustomFeedBundle,
        updatedTitle: String?,
        updatedDescription: String?,
        updatedRanking: BoardRanking2? = null,
        updatedFeedSources: List<FeedSource>,
        updatedFilterSources: List<TopicFeedSource>
    ): LoadResult<BoardInfo?> {
        // Sections are compared by list membership, so existing [A, B] and updated [B, C] add C
        // and remove A. Filters are always sent in full, even when they have not changed.
        return withContext(Dispatchers.IO) {
            val existingFeedSources = existingBoardInfo.feedSources
            // From here on, existingBoardInfo means the bundle's boardResult and no longer the
            // bundle, so the feed sources have to be read on the line before.
            val existingBoardInfo = existingBoardInfo.boardResult

            // Only values that differ from the existing board are sent; unchanged ones are null.
            flapService.updateBoard(
                boardId = existingBoardInfo.boardId,
                version = existingBoardInfo.version,
                title = updatedTitle?.nullIfBlank()?.takeIf { it != existingBoardInfo.title },
                description = updatedDescription?.nullIfBlank()
                    ?.takeIf { it != existingBoardInfo.description },
                ranking = updatedRanking?.takeIf { it != existingBoardInfo.ranking }?.name,
                addSectionIds = updatedFeedSources
                    .filterNot { it in existingFeedSources }
                    .nullIfEmpty()
                    ?.map { it.remoteId },
                removeSectionIds = existingFeedSources
                    .filterNot { it in updatedFeedSources }
                    .nullIfEmpty()
                    ?.map { it.remoteId },
                filters = buildFilters(updatedFilterSources).toJsonElement()
            ).mapResult { it.boardInfo.firstOrNull()?.toModel() }
        }
    }

    /**
     * Sources with any other filter type are dropped. An empty inclusive or exclusive list still
     * produces its expression. For example, Inclusive a with Exclusive b gives AND(ANY sections
     * [a], NONE sections [b]).
     */
    private fun buildFilters(filters: List<TopicFeedSource>): BoardFilter {
        val inclusiveFilters = filters
            .filter { it.filterType == FilterType.Inclusive }
            .map { it.remoteId }

        val exclusiveFilters = filters
            .filter { it.filterType == FilterType.Exclusive }
            .map { it.remoteId }

        val inclusiveFilterExpression = BoardFilter.withFunction(
            FilterOperator.ANY,
            FilterFunction.sections,
            inclusiveFilters
        )

        val exclusiveFilterExpression = BoardFilter.withFunction(
            FilterOperator.NONE,
            FilterFunction.sections,
            exclusiveFilters
        )

        return BoardFilter.withExpressions(
            FilterOperator.AND,
            listOf(
                inclusiveFilterExpression,
                exclusiveFilterExpression,
            )
        )
    }

}
