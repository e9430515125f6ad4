/*
 * A Room interface over the webdomain_history table. The queries read rows ordered by hit count or
 * matched on domainSource, and the insert writes a row, replacing any row it conflicts with. All
 * functions suspend, so callers run them from a coroutine and Room keeps them off the main thread.
 */
package customfeed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Reads and writes the history of web domains the user has opened, which the custom feed builder
 * offers as domain filters. Room's generated code for it is HistoryDaoImpl.
 */
@Dao
interface HistoryDao {

    /** The most visited domains first, at most [limit] of them. */
    @Query("SELECT * FROM webdomain_history ORDER BY hit_count DESC LIMIT :limit")
    suspend fun getRecentHistory(limit: Int): List<WebdomainHistoryEntity>

    /**
     * Returns rows whose domainSource equals the argument. With a null argument, SQL's = never
     * matches, so the list is empty.
     */
    @Query("SELECT * FROM webdomain_history WHERE domainSource = :sourceDomain")
    suspend fun getHistoryForDomain(sourceDomain: String?): List<WebdomainHistoryEntity>

    /** Writes the row for the entity's domain, replacing an existing one; returns its row id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEntry(historyEntity: WebdomainHistoryEntity): Long
}
