/*
 * Key-based paging over the history DAO that only appends pages. Each load asks for loadSize items
 * before a time key, and the last item's time becomes the next key. Errors are returned as results
 * and are not thrown.
 */
package sections

import androidx.paging.PagingSource
import androidx.paging.PagingState
import flipboard.history.ViewHistoryEntity
import viewhistory.ViewHistoryDao

/**
 * Pages through the reading history, newest first. A page's key is the view time (seconds) that
 * the next page's items are older than; a non-blank query keeps only the items whose title,
 * publisher or domain contains it.
 */
class ViewHistoryPagingSource(
    private val dao: ViewHistoryDao,
    private val query: String?
) : PagingSource<Long, ViewHistoryEntity>() {

    override suspend fun load(params: LoadParams<Long>): LoadResult<Long, ViewHistoryEntity> {
        // The first load has no key, so Long.MAX_VALUE puts no limit on how recent the items can
        // be.
        val olderThan = params.key ?: Long.MAX_VALUE
        return try {
            val items = if (query.isNullOrBlank()) {
                dao.getRecentHistory(olderThan, false, params.loadSize)
            } else {
                dao.searchHistory(olderThan, false, query, params.loadSize)
            }
            // A short page is the last one.
            val nextKey = if (items.size < params.loadSize) null else items.last().timeViewedSeconds
            // prevKey is always null, so paging only moves toward older items.
            LoadResult.Page(items, null, nextKey)
        } catch (e: Exception) {
            // Any exception becomes an error result, which Paging shows as a load state and not as
            // a crash.
            LoadResult.Error(e)
        }
    }

    /** A refresh starts again from the newest item. */
    override fun getRefreshKey(state: PagingState<Long, ViewHistoryEntity>): Long? = null
}
