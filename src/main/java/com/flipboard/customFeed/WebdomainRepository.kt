package com.flipboard.customFeed

import customfeed.WebdomainHistoryEntity
import flipboard.service.ConfigManager

class WebdomainRepository() {

    private val database = WebDomainHistoryDatabase.instance

    suspend fun addDomain(domainSource: String) {
        val dao = database.historyDao()
        val existingEntry = dao.getHistoryForDomain(domainSource).firstOrNull()
        // A domain seen for the first time starts at a hit count of 1
        val hitCount = (existingEntry?.hitCount ?: 0L) + 1
        // Inserting the same domain again replaces or adds a row depending on the DAO's conflict
        // rule; the count read above assumes one row per domain.
        dao.insertEntry(WebdomainHistoryEntity(domainSource, hitCount))
    }

    suspend fun getClosestDomains(query: String, limit: Int): List<String> {
        val dao = database.historyDao()
        // Only the 150 most recent history entries are searched; mute-immune domains are skipped
        return dao.getRecentHistory(150)
            .filter { entity ->
                val domain = entity.domainSource
                // Substring match is case-sensitive, and the mute-immune list is read from the
                // config on every entry checked.
                domain.contains(query) && !domain.let { ConfigManager.config.MuteImmuneDomainList.contains(it) }
            }
            .take(limit)
            .map { it.domainSource }
    }

    /**
     * An empty history gives an empty list.
     */
    suspend fun getDomainRecommendations(limit: Int): List<String> {
        val dao = database.historyDao()
        return dao.getRecentHistory(limit).map { it.domainSource }
    }
}
