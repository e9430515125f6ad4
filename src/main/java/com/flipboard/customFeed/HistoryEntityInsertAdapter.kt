/*
 * Binds a WebdomainHistoryEntity to an INSERT OR REPLACE on webdomain_history, for
 * HistoryDaoImpl.insertEntry. A row with an existing domainSource is replaced whole, so a null
 * hitCount overwrites a stored count.
 */
package com.flipboard.customFeed

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import customfeed.WebdomainHistoryEntity

internal class HistoryEntityInsertAdapter : EntityInsertAdapter<WebdomainHistoryEntity>() {
    protected override fun createQuery(): String {
        val query = "INSERT OR REPLACE INTO `webdomain_history` (`domainSource`,`hit_count`) VALUES (?,?)"
        return query
    }

    /**
     * Bind indexes are 1-based and follow the column order in createQuery.
     */
    protected override fun bind(statement: SQLiteStatement, entity: WebdomainHistoryEntity) {
        statement.bindText(1, entity.domainSource)
        val _tmphitCount: Long? = entity.hitCount
        if (_tmphitCount == null) {
            statement.bindNull(2)
        } else {
            statement.bindLong(2, _tmphitCount)
        }
    }
}
