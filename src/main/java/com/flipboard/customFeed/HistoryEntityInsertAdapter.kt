package com.flipboard.customFeed

import B3.g_2
import K3.e_2
import customfeed.WebdomainHistoryEntity

internal class HistoryEntityInsertAdapter : g_2<WebdomainHistoryEntity>() {
    protected override fun b(): String {
        // OR REPLACE overwrites an existing row with the same domainSource, so callers must pass
        // the full new hit_count, not an increment.
        val query = "INSERT OR REPLACE INTO `webdomain_history` (`domainSource`,`hit_count`) VALUES (?,?)"
        return query
    }

    protected override fun a(statement: e_2, entity: WebdomainHistoryEntity) {
        statement.R(1, entity.domainSource)
        val _tmphitCount: Long? = entity.hitCount
        // A null hitCount is stored as SQL NULL, which sorts last in getRecentHistory.
        if (_tmphitCount == null) {
            statement.p(2)
        } else {
            statement.l(2, _tmphitCount)
        }
    }
}
