package viewhistory

import flipboard.history.ViewHistoryEntity

/**
 * Reads and writes the view_history table (see ViewHistoryDaoImpl). Times are in seconds.
 */
interface ViewHistoryDao {
    /** Adds an item, replacing an earlier row of the same id; returns the row id. */
    suspend fun insertHistory(historyEntity: ViewHistoryEntity): Long

    /**
     * Up to limit items whose title, publisher or domain contains searchString, viewed after
     * (isNewerThan) or before timeViewed, newest first.
     */
    suspend fun searchHistory(timeViewed: Long, isNewerThan: Boolean, searchString: String, limit: Int): List<ViewHistoryEntity>

    /** Up to limit items viewed after (isNewerThan) or before timeViewed, newest first. */
    suspend fun getRecentHistory(timeViewed: Long, isNewerThan: Boolean, limit: Int): List<ViewHistoryEntity>
}
