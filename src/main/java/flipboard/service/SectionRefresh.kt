package flipboard.service

/** Fetches this section's feed again; see [FeedUpdater.refreshSection]. */
fun Section.refreshSection(wasAutoRefresh: Boolean, loadMore: Boolean) {
    FeedUpdater.refreshSection(this, wasAutoRefresh, loadMore)
}
