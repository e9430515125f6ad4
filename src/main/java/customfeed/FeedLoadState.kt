/*
 * Three states of one link request; only Error carries data, a message for AddRssEntryItem to
 * show.
 */
package customfeed

/**
 * Progress of a single source request on the add-sources screen (adding an RSS feed by its link):
 * nothing asked yet, waiting for the server, or failed with a message to show.
 */
sealed class FeedLoadState {
    data object InitialDisplay : FeedLoadState()

    data object Loading : FeedLoadState()

    data class Error(val message: String) : FeedLoadState()
}
