/*
 * Private holder for fetched result items plus two mutable progress flags.
 */
package flipboard.service

import flipboard.model.FeedItem

private class FetchState(val resultItems: List<FeedItem>,
                         var shouldFindNewTocItem: Boolean, var notifiedFetchEnd: Boolean = false)
