/*
 * Forwards each bloom filter and identifier read or write straight to the AtsDatabase passed in,
 * with no caching or conversion. When that database is null, every read returns null and every
 * write does nothing, because each call goes through a safe call.
 */
package app.ats.bloom

import com.selmemex.ats.database.AtsDatabase
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.Identifier

/**
 * A repository class that provides a single source of access to the underlying data.
 */
class BloomFilterRepository(val databaseManager: AtsDatabase?) {

    suspend fun getBloomFilters(): List<BloomFilterData>? {
        return databaseManager?.getBloomFilters()
    }

    suspend fun getIdentifiers(): List<Identifier>? {
        return databaseManager?.getIdentifiers()
    }

    suspend fun getBloomFilter(dealID: String?): BloomFilterData? {
        return databaseManager?.getBloomFilter(dealID)
    }

    suspend fun saveBloomFilter(bloomFilterData: BloomFilterData?) {
        databaseManager?.saveBloomFilter(bloomFilterData)
    }

    suspend fun updateFilePath(id: String?, filePath: String?) {
        databaseManager?.updateFilePath(id, filePath)
    }

    suspend fun removeDeal(dealID: String?) {
        databaseManager?.removeDeal(dealID)
    }
}
