package app.ats.bloom

import com.selmemex.ats.database.a_2
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.Identifier

/**
 * A repository class that provides a single source of access to the underlying data.
 */
class BloomFilterRepository(val databaseManager: a_2?) {

    /**
     * Each method returns null or does nothing when no databaseManager is set.
     */
    suspend fun getBloomFilters(): List<BloomFilterData>? {
        return databaseManager?.h()
    }

    suspend fun getIdentifiers(): List<Identifier>? {
        return databaseManager?.k()
    }

    suspend fun getBloomFilter(dealID: String?): BloomFilterData? {
        return databaseManager?.i(dealID)
    }

    suspend fun saveBloomFilter(bloomFilterData: BloomFilterData?) {
        databaseManager?.l(bloomFilterData)
    }

    suspend fun updateFilePath(id: String?, filePath: String?) {
        databaseManager?.o(id, filePath)
    }

    suspend fun removeDeal(dealID: String?) {
        databaseManager?.e(dealID)
    }
}
