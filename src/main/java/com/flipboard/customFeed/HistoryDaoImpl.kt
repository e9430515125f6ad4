/*
 * Implements HistoryDao over a RoomDatabase. Both queries prepare SQL on the connection given by
 * performSuspending, bind their argument, and map each row of webdomain_history to a
 * WebdomainHistoryEntity. The statement is closed in finally, even when mapping throws. Reads run
 * read-only and outside a transaction, while insertEntry runs writable inside one and hands the
 * binding to HistoryEntityInsertAdapter.
 */
package com.flipboard.customFeed

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import customfeed.HistoryDao
import customfeed.WebdomainHistoryEntity
import kotlin.reflect.KClass

public class HistoryDaoImpl(
    private val __db: RoomDatabase,
) : HistoryDao {
    private val insertAdapter: EntityInsertAdapter<WebdomainHistoryEntity> = HistoryEntityInsertAdapter()

    /**
     * This returns at most limit rows in descending hit_count order. For example, limit 3 over
     * counts 9, 5, 5, 1 gives 9, 5, 5, with the tie in no fixed order. SQLite sorts NULL lowest,
     * so rows with a null hit_count come last, and a negative limit means no limit.
     */
    override suspend fun getRecentHistory(limit: Int): List<WebdomainHistoryEntity> {
        val _sql =
            "\n" +
                "        SELECT * FROM webdomain_history\n" +
                "        ORDER BY hit_count DESC LIMIT ? \n" + "    "
        return androidx.room.util.performSuspending(__db, true, false) { _connection ->
            val _stmt = _connection.prepare(_sql)
            try {
                _stmt.bindLong(1, limit.toLong())
                // Indexes are looked up by name once, before stepping, and the lookup throws if
                // the column is absent.
                val _columnIndexOfDomainSource = getColumnIndexOrThrow(_stmt, "domainSource")
                val _columnIndexOfHitCount = getColumnIndexOrThrow(_stmt, "hit_count")
                val _result = mutableListOf<WebdomainHistoryEntity>()
                while (_stmt.step()) {
                    val _tmpDomainSource = _stmt.getText(_columnIndexOfDomainSource)
                    // A NULL hit_count stays null instead of being read as 0.
                    val _tmpHitCount: Long? =
                        if (_stmt.isNull(_columnIndexOfHitCount)) null else _stmt.getLong(_columnIndexOfHitCount)
                    _result.add(WebdomainHistoryEntity(_tmpDomainSource, _tmpHitCount))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun getHistoryForDomain(sourceDomain: String?): List<WebdomainHistoryEntity> {
        val _sql =
            "SELECT * FROM webdomain_history" +
                " WHERE domainSource=? "
        return androidx.room.util.performSuspending(__db, true, false) { _connection ->
            val _stmt = _connection.prepare(_sql)
            try {
                // In SQL, = against NULL is never true, so a null sourceDomain matches nothing and
                // returns an empty list. Since domainSource is the primary key, any other value
                // yields at most one row.
                if (sourceDomain == null) {
                    _stmt.bindNull(1)
                } else {
                    _stmt.bindText(1, sourceDomain)
                }
                val _columnIndexOfDomainSource = getColumnIndexOrThrow(_stmt, "domainSource")
                val _columnIndexOfHitCount = getColumnIndexOrThrow(_stmt, "hit_count")
                val _result = mutableListOf<WebdomainHistoryEntity>()
                while (_stmt.step()) {
                    val _tmpDomainSource = _stmt.getText(_columnIndexOfDomainSource)
                    val _tmpHitCount: Long? =
                        if (_stmt.isNull(_columnIndexOfHitCount)) null else _stmt.getLong(_columnIndexOfHitCount)
                    _result.add(WebdomainHistoryEntity(_tmpDomainSource, _tmpHitCount))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * This returns the inserted rowid. An existing row with the same domainSource is replaced, so
     * its hit_count is overwritten, not added to.
     */
    override suspend fun insertEntry(historyEntity: WebdomainHistoryEntity): Long {
        return androidx.room.util.performSuspending(__db, false, true) { _connection ->
            insertAdapter.insertAndReturnId(_connection, historyEntity)
        }
    }

    public companion object {
        /**
         * The DAO needs no type converters; the database's getRequiredTypeConverterClasses reports
         * this empty list.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
