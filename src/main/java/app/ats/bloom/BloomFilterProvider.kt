/*
 * Keeps a local cache of per-deal bloom filters in step with the deals the service reports, and
 * uses each downloaded filter to record which stored identifiers belong to which deal.
 * downloadBloomFilters gets the active deals and uses hasChangedDeals to skip all work when every
 * deal's version already matches the cache. It then saves metadata for new or re-versioned deals
 * and starts a file download whose callback launches recordDealSync, which stores the file path
 * and matches identifier md5 values against the filter. The status methods reuse the same version
 * comparison, and the expiry methods compare stored expiry dates with the current epoch
 * milliseconds.
 */
package app.ats.bloom

import app.bloomfilter.BloomFilter
import app.storage2.ConfigurationStorage
import ats.helper.AtsHosts
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.BloomFilterResponse
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.Identifier
import com.selmemex.ats.model.IdentifierDeal
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no mutable state of its own: cached filters and identifiers are read back from
 * bloomFilterCache on each call, and every collaborator is nullable and reached by safe calls, so
 * a missing one makes its step a no-op or a null result.
 */
open class BloomFilterProvider(
    val bloomFilterNetworkProvider: BloomFilterDownloader?,
    val bloomFilterCache: BloomFilterRepository?,
    val configurationStorage: ConfigurationStorage?
) {

    /** The bloom filter service client; null when none could be made. */
    protected val networkProvider: BloomFilterDownloader? get() = bloomFilterNetworkProvider

    /**
     * Null input gives null, which callers treat as unknown. Otherwise this is true as soon as an
     * active deal is absent from the cache or has another version: with cache {A v1} and active [A
     * v1, B v1], B is missing, so true. Cached deals absent from the list do not count, and an
     * empty list gives false.
     */
    open suspend fun hasChangedDeals(activeDeals: List<BloomFilterResponse?>?): Boolean? {
        if (activeDeals == null) return null

        val cachedFilters = getCachedBloomFilters()
        for (filter in activeDeals) {
            val cachedFilter = cachedFilters?.firstOrNull { it.dealId == filter?.dealId }
            if (cachedFilter == null || cachedFilter.version != filter?.version) {
                return true
            }
        }
        return false
    }

    open suspend fun downloadBloomFilters() {
        val activeDeals = bloomFilterNetworkProvider?.getActiveDeals()

        // The != true test also returns on null, so nothing is saved or deleted when the deal list
        // could not be read.
        if (hasChangedDeals(activeDeals) != true) {
            return
        }
        // Identifiers are read once and captured by every download callback below, so all deals in
        // this pass are matched against the same snapshot.
        val identifiers = bloomFilterCache?.getIdentifiers()

        activeDeals?.forEach { bloomFilter ->

            val existingBloomFilter = getCachedBloomFilters()?.firstOrNull { it.dealId == bloomFilter?.dealId }
            if (existingBloomFilter == null) {
                // Dates are multiplied by 1000 to match Calendar.timeInMillis in the expiry
                // checks, e.g. 1,800 becomes 1,800,000. filePath stays null until recordDealSync
                // stores it after the download.
                bloomFilterCache?.saveBloomFilter(
                    BloomFilterData(
                        bloomFilter?.dealId ?: "",
                        null,
                        bloomFilter?.dealName,
                        bloomFilter?.status,
                        bloomFilter?.version,
                        bloomFilter?.expiryDate?.let { it * 1000 },
                        bloomFilter?.salt,
                        bloomFilter?.inputSize,
                        bloomFilter?.sizeInBytes,
                        bloomFilter?.dateCreated?.let { it * 1000 },
                        bloomFilter?.accuracy,
                        bloomFilter?.creator
                    )
                )

                // The file URL is the binary endpoint plus the deal name; the callback's success
                // flag and file name go to recordDealSync.
                bloomFilterNetworkProvider?.downloadFile(bfBinaryEndpoint + bloomFilter?.dealName) { downloaded, fileName ->
                    recordDealSync(bloomFilter?.dealId, downloaded, fileName, identifiers)
                }

            } else {

                // A cached deal with the same version is left as it is.
                if (existingBloomFilter.version != bloomFilter?.version) {
                    // The old row and its file are removed before the new metadata is saved, so
                    // the stale filePath is not carried over to the new version.
                    bloomFilterCache?.removeDeal(existingBloomFilter.dealId)
                    configurationStorage?.deleteFile(existingBloomFilter.filePath)

                    bloomFilterCache?.saveBloomFilter(
                        BloomFilterData(
                            bloomFilter?.dealId ?: "",
                            null,
                            bloomFilter?.dealName,
                            bloomFilter?.status,
                            bloomFilter?.version,
                            bloomFilter?.expiryDate?.let { it * 1000 },
                            bloomFilter?.salt,
                            bloomFilter?.inputSize,
                            bloomFilter?.sizeInBytes,
                            bloomFilter?.dateCreated?.let { it * 1000 },
                            bloomFilter?.accuracy,
                            bloomFilter?.creator
                        )
                    )
                    bloomFilterNetworkProvider?.downloadFile(bfBinaryEndpoint + bloomFilter?.dealName) { downloaded, fileName ->
                        recordDealSync(bloomFilter?.dealId, downloaded, fileName, identifiers)
                    }
                }
            }
        }
    }

    /**
     * Uses getDeals rather than getActiveDeals, and drops null and blank ids.
     */
    open suspend fun getActiveDealIds(): List<String>? {
        return bloomFilterNetworkProvider?.getDeals()?.mapNotNull { it?.dealId }?.filter { it.isNotBlank() }
    }

    open suspend fun getCachedBloomFilters(): List<BloomFilterData>? = bloomFilterCache?.getBloomFilters()

    /**
     * Branch order matters. Offline or unknown gives ERROR, and a change with an empty cache gives
     * ERROR. With a non-empty cache, any change gives PARTIAL. If nothing changed but the cache
     * holds a deal the service no longer lists (cache {A, B}, active [A]), the result is also
     * PARTIAL.
     */
    open suspend fun getSyncStatus(isOffline: Boolean): BloomFilterSyncStatus {
        val activeDeals = bloomFilterNetworkProvider?.getActiveDeals()
        val dealsHaveChanged = hasChangedDeals(activeDeals)
        val cachedFilters = getCachedBloomFilters()
        val cachedDealIds = getDealIDsFromCachedBloomFilters()
        val activeDealIds = bloomFilterNetworkProvider?.getActiveDeals()?.map { it?.dealId }

        return when {
            isOffline -> BloomFilterSyncStatus.ERROR
            dealsHaveChanged == null -> BloomFilterSyncStatus.ERROR
            // dealsHaveChanged is smart-cast to Boolean here because the null case returned one
            // branch earlier.
            cachedFilters.isNullOrEmpty() && dealsHaveChanged -> BloomFilterSyncStatus.ERROR
            // offline case should be handled prior this
            dealsHaveChanged -> BloomFilterSyncStatus.PARTIAL
            // When the second deal fetch gives null, this check is skipped and the result is FULL.
            activeDealIds != null && !activeDealIds.containsAll(cachedDealIds) -> BloomFilterSyncStatus.PARTIAL
            else -> BloomFilterSyncStatus.FULL
        }
    }

    /**
     * Unlike getSyncStatus, offline maps to OFFLINE, and cached deals missing from the active list
     * do not lower the status.
     */
    open suspend fun getDealIdStatus(isOffline: Boolean): DealIDStatus {
        val activeDeals = bloomFilterNetworkProvider?.getActiveDeals()
        val activeDealsHaveChanged = hasChangedDeals(activeDeals)
        val cachedFilters = getCachedBloomFilters()

        return when {
            isOffline -> DealIDStatus.OFFLINE
            activeDealsHaveChanged == null -> DealIDStatus.ERROR
            cachedFilters.isNullOrEmpty() && activeDealsHaveChanged -> DealIDStatus.ERROR
            activeDealsHaveChanged == false -> DealIDStatus.FULL
            else -> DealIDStatus.PARTIAL
        }
    }

    /** The deal status once the filters are synced: how the cached filters match the active deals. */
    open suspend fun syncBloomFilters(isOffline: Boolean): DealIDStatus = getDealIdStatus(isOffline)

    /** Drops the expired cached filters; true when any of them had expired. */
    open suspend fun isBloomFilterExpired(): Boolean {
        val today = Calendar.getInstance().timeInMillis
        // Filters without an expiryDate never count as expired, and a null cache gives false.
        val expired = getCachedBloomFilters()?.any { filter -> filter.expiryDate?.let { today > it } == true } == true
        if (expired) {
            removeExpiredBloomFilters()
        }
        return expired
    }

    /**
     * The launched coroutine belongs to a fresh scope, so no caller awaits or cancels it. On
     * failure the deal row is removed, and the next hasChangedDeals sees the deal as missing and
     * downloads it again.
     */
    private fun recordDealSync(
        dealId: String?,
        success: Boolean,
        filePath: String?,
        identifiers: List<Identifier>?,
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            if (success) {
                bloomFilterCache?.updateFilePath(dealId, filePath)
                updateCachedDeals(identifiers, dealId, filePath)
            } else {
                bloomFilterCache?.removeDeal(dealId)
            }
        }
    }

    private suspend fun updateCachedDeals(
        identifiers: List<Identifier>?,
        dealId: String?,
        filePath: String?
    ) {
        // Without identifiers or a deal id, the path was still stored by the caller but no
        // identifier-deal rows change.
        if (identifiers.isNullOrEmpty() || dealId.isNullOrBlank()) {
            return
        }

        val bloomFilterFile = filePath?.let { File(it) }
        // A missing file leaves the existing identifier-deal rows untouched.
        if (bloomFilterFile == null || !bloomFilterFile.exists()) return
        val bloomFilterData = bloomFilterCache?.getBloomFilter(dealId)
        // Missing metadata falls back to an empty salt, zero size and zero accuracy.
        val salt = bloomFilterData?.salt ?: ""
        val size = bloomFilterData?.inputSize ?: 0
        val accuracy = bloomFilterData?.accuracy ?: 0.0
        val bloomFilter = BloomFilter(
            bloomFilterBinary = bloomFilterFile.readBytes(),
            salt,
            size,
            accuracy
        )
        // A match inserts the identifier-deal row and anything else deletes it, so identifiers
        // with a null md5 are always unlinked from this deal.
        identifiers.forEach { identifier ->
            if (identifier.md5?.let { bloomFilter.mightContain(it) } == true) {
                bloomFilterCache?.databaseManager?.insertDeal(IdentifierDeal(identifier.userId, dealId))
            } else {
                bloomFilterCache?.databaseManager?.deleteDeal(identifier.userId, dealId)
            }
        }
    }

    /**
     * Keeps null ids and returns an empty list when there is no cache.
     */
    suspend fun getDealIDsFromCachedBloomFilters(): List<String?> {
        val dealIds = mutableListOf<String?>()
        getCachedBloomFilters()?.forEach {
            dealIds.add(it.dealId)
        }
        return dealIds
    }

    /**
     * Uses the same rule as isBloomFilterExpired; the row is removed first, then its file.
     */
    suspend fun removeExpiredBloomFilters() {
        val today = Calendar.getInstance().timeInMillis
        getCachedBloomFilters()?.forEach {
            it.expiryDate?.let { expiryDate ->
                if (today > expiryDate) {
                    removeCachedFilter(it.dealId)
                    configurationStorage?.deleteFile(it.filePath)
                }
            }
        }
    }

    suspend fun removeCachedFilter(dealID: String?) {
        bloomFilterCache?.removeDeal(dealID)
    }
    companion object {
        /**
         * A getter, so AtsHosts.bloomFiltersUrl is read again on each access.
         */
        private val bfBinaryEndpoint: String
            get() = AtsHosts.bloomFiltersUrl + "bloom-filter-binary/"
    }

}
