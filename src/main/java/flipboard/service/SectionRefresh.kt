/*
 * Two entry points that hand a section to FeedUpdater for a fresh load of its feed.
 */
package flipboard.service

/** Fetches this section's feed again; see [FeedUpdater.refreshSection]. */
fun Section.refreshSection(wasAutoRefresh: Boolean, loadMore: Boolean) {
    FeedUpdater.refreshSection(this, wasAutoRefresh, loadMore)
}

/**
 * Fetches [section]'s feed again from its first page, as the [ngl] variant when asked; returns
 * whether a fetch started (none does while one is running).
 */
fun refreshSection(section: Section, wasAutoRefresh: Boolean, ngl: Boolean): Boolean {
    // Judged before fetch is called, which still runs: no remoteId or a fetch already running
    // counts as not started.
    val starts = section.remoteId != null && !FeedUpdater.isFetching(section)
    FeedUpdater.fetch(listOf(section), loadMore = false, wasAutoRefresh = wasAutoRefresh, ngl = ngl)
    return starts
}
