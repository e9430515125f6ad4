package flipboard.service

/** Fetches this section's feed again; see [FeedUpdater.refreshSection]. */
fun Section.refreshSection(wasAutoRefresh: Boolean, loadMore: Boolean) {
    FeedUpdater.refreshSection(this, wasAutoRefresh, loadMore)
}

/**
 * Fetches [section]'s feed again ([loadMore] false) or its next page; returns whether a fetch
 * started (none does while one is running, or for more of a feed that has ended).
 */
fun refreshSection(section: Section, wasAutoRefresh: Boolean, loadMore: Boolean): Boolean {
    val starts = section.remoteId != null && !FeedUpdater.isFetching(section) &&
        !(loadMore && section.pageKey != null && section.isEndOfFeed)
    FeedUpdater.refreshSection(section, wasAutoRefresh, loadMore)
    return starts
}
