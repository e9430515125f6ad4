/*
 * Turns board filters, feed sources and recommended items into FilterSource values tagged with a
 * FilterType. A board filter is read only when its top operator is AND. Each child ANY or NONE
 * expression then has its argument names matched to subsection display names and mapped to feed
 * sources. The FilterUtils object offers the same conversions as plain calls.
 */
package customfeed

import app.ads2.collapseWhitespace
import app.board.BoardFilter
import app.board.BoardInfo
import app.board.BoardSubsectionInfo
import app.board.FilterOperator
import com.flipboard.networking.flap.data.RecommendedFilterItem

val defaultSourceTypes = listOf(
    FeedSourceType.Topic,
    FeedSourceType.Profile,
    FeedSourceType.Domain
)

fun BoardFilter.buildFilterItems(
    sectionLookup: List<BoardSubsectionInfo>
): List<FilterSource> {
    // associateBy keeps the last subsection for each display name, so a duplicate name resolves to
    // the later entry.
    val lookupByName = sectionLookup.associateBy { it.displayName }
    val items = mutableListOf<FilterSource>()

    if (type == FilterOperator.AND) {
        expressions?.forEach { expression ->
            val filterType = when (expression.type) {
                // Any other operator gives null, and return@forEach then skips only this
                // expression, like continue.
                FilterOperator.ANY -> FilterType.Inclusive
                FilterOperator.NONE -> FilterType.Exclusive
                else -> null
            } ?: return@forEach

            // Names with no matching subsection, or that the mapper turns into null, are dropped,
            // and null arguments give an empty list. For example, arguments [a, b] where only a
            // matches yield one FilterSource.
            val filterKeywords = expression.arguments
                ?.mapNotNull { argument ->
                    lookupByName[argument]
                        ?.let { FeedSourceMappers.fromBoardSource(it) }
                        ?.let { feedSource ->
                            FilterSource(
                                filterType = filterType,
                                feedSource = feedSource
                            )
                        }
                }.orEmpty()

            items += filterKeywords
        }
    }
    return items.toList()
}

fun BoardInfo.filtersFromSection(): List<FilterSource> {
    // A board with no filter yields an empty list.
    return filter?.buildFilterItems(subsections) ?: emptyList()
}

fun FeedSource.toFilterItem(filterType: FilterType): FilterSource {
    return FilterSource(filterType, this)
}

fun RecommendedFilterItem.fromRecommendedItem(
    filterType: FilterType,
    feedSourceType: FeedSourceType
): FilterSource {
    // A missing id or title becomes an empty string, the title's whitespace is collapsed, and no
    // image is set.
    val source = FeedSource(
        remoteId = remoteId.orEmpty(),
        title = title?.collapseWhitespace().orEmpty(),
        imageUrl = null,
        sourceType = feedSourceType
    )
    return FilterSource(filterType, source)
}

/** The functions above in call form, for the view models. */
object FilterUtils {
    fun filtersFromSection(board: BoardInfo): List<FilterSource> = board.filtersFromSection()

    fun toFilterItem(feedSource: FeedSource, filterType: FilterType): FilterSource =
        feedSource.toFilterItem(filterType)

    fun fromRecommendedItem(
        item: RecommendedFilterItem,
        filterType: FilterType,
        feedSourceType: FeedSourceType
    ): FilterSource = item.fromRecommendedItem(filterType, feedSourceType)
}
