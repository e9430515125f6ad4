package customfeed

/**
 * Marks each source as selected when one of the selected sources of [currentFilterType]
 * matches its remote id. The sources are updated in place.
 */
internal fun List<FeedSource>.markFilterSelection(
    currentFilterType: FilterType,
    selectedFeedSources: List<TopicFeedSource>
): List<FeedSource> {
    // Only selections made under the current filter type count, so a source picked under another
    // type is never marked here.
    val selectedIds = selectedFeedSources
        .filter { it.filterType == currentFilterType }
    return map { feedSource ->
        val selected = selectedIds.any { feedSource.matchesRemoteId(it.remoteId) }
        // Every source is written, so a source no longer matched is reset to false, not left from
        // an earlier pass.
        feedSource.setSelected(selected)
        feedSource
    }
}

/** Marks each source as selected when it is contained in [selectedFeedSources]. The sources are updated in place. */
internal fun List<FeedSource>.markSelectionBySource(selectedFeedSources: List<FeedSource>): List<FeedSource> {
    return map { source ->
        source.setSelected(selectedFeedSources.any { it == source })
        source
    }
}

/** The selection markers above in call form, for the view models. */
object FeedSourceFilter2 {
    fun markSelectedSources(sources: List<FeedSource>, selectedFeedSources: List<FeedSource>): List<FeedSource> =
        sources.markSelectionBySource(selectedFeedSources)

    fun filterByType(
        sources: List<FeedSource>,
        currentFilterType: FilterType,
        selectedFeedSources: List<TopicFeedSource>
    ): List<FeedSource> = sources.markFilterSelection(currentFilterType, selectedFeedSources)
}
