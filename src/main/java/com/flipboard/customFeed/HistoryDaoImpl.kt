package com.flipboard.customFeed

import B3.g_2
import B3.v_2
import H3.k_2
import customfeed.HistoryDao
import customfeed.WebdomainHistoryEntity
import kotlin.reflect.KClass

public class HistoryDaoImpl(
    private val __db: v_2,
) : HistoryDao {
    private val insertAdapter: g_2<WebdomainHistoryEntity> = HistoryEntityInsertAdapter()

    /**
     * Highest hit_count first, at most limit rows; SQLite sorts NULL counts lowest, so they come
     * last in DESC order.
     */
    override suspend fun getRecentHistory(limit: Int): List<WebdomainHistoryEntity> {
        val _sql =
            "\n" +
                "        SELECT * FROM webdomain_history\n" +
                "        ORDER BY hit_count DESC LIMIT ? \n" + "    "
        // Read-only access; the false flag asks for no transaction.
        return H3.b_2.e(__db, true, false) { _connection ->
            val _stmt = _connection.B1(_sql)
            try {
                _stmt.l(1, limit.toLong())
                val _columnIndexOfDomainSource = k_2.c(_stmt, "domainSource")
                val _columnIndexOfHitCount = k_2.c(_stmt, "hit_count")
                val _result = mutableListOf<WebdomainHistoryEntity>()
                while (_stmt.y1()) {
                    val _tmpDomainSource = _stmt.e1(_columnIndexOfDomainSource)
                    // A NULL count stays null rather than becoming 0.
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
     * Equality never matches NULL, so a null sourceDomain binds NULL and always returns an empty
     * list.
     */
    override suspend fun getHistoryForDomain(sourceDomain: String?): List<WebdomainHistoryEntity> {
        val _sql =
            "SELECT * FROM webdomain_history" +
                " WHERE domainSource=? "
        return H3.b_2.e(__db, true, false) { _connection ->
            val _stmt = _connection.B1(_sql)
            try {
                // The statement needs an explicit NULL bind rather than a string value.
                if (sourceDomain == null) {
                    _stmt.p(1)
                } else {
                    _stmt.R(1, sourceDomain)
                }
                val _columnIndexOfDomainSource = k_2.c(_stmt, "domainSource")
                val _columnIndexOfHitCount = k_2.c(_stmt, "hit_count")
                val _result = mutableListOf<WebdomainHistoryEntity>()
                while (_stmt.y1()) {
                    val _tmpDomainSource = _stmt.e1(_columnIndexOfDomainSource)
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
     * Writable access inside a transaction; returns the value the insert adapter yields for the
     * written row.
     */
    override suspend fun insertEntry(historyEntity: WebdomainHistoryEntity): Long {
        return H3.b_2.e(__db, false, true) { _connection ->
            insertAdapter.c(_connection, historyEntity)
        }
    }

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
