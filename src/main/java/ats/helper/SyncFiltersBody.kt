/*
 * Runs one bloom filter sync pass: it drops expired filters, stops with an ERROR status, a
 * SYNC_ERROR event and a dispatched exception when the network is not reported available, and
 * otherwise asks the service for a deal ID status and branches on it. Each error path returns
 * early. The other paths store the status from this pass and dispatch the current bloom filter
 * status with no error.
 */
package ats.helper

import app.ats.bloom.BloomFilterCallback
import app.consent2.logFine
import app.consent2.logInfo
import app.consent2.logSevere
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.LREvent
import kotlinx.coroutines.CoroutineScope

/**
 * The main body that is responsible for doing all the bloom filter fetching.
 */
internal suspend fun CoroutineScope.syncFiltersBody(callback: BloomFilterCallback?) {
    logFine("Sync of the bloom filters started...")
    LRAtsManagerHelper.bloomFilterService?.removeExpiredBloomFilters()
    callback?.let { LRAtsManagerHelper.bloomFilterService?.getActiveDealIds() }
    // Only an explicit true passes this check, so a missing connectivity helper is treated the
    // same as being offline.
    if (LRAtsManagerHelper.connectivity?.isNetworkAvailable() != true) {
        LRAtsManagerHelper.setBloomFilterStatus(BloomFilterSyncStatus.ERROR)
        logSevere("Unable to sync bloom filters. No internet connection.")
        LRAtsManagerHelper.dispatchBloomFilterStatus(
            null,
            AtsException("Unable to sync bloom filters. No internet connection.")
        )
        LRAtsManagerHelper.triggerEvent(LREvent.SYNC_ERROR)
        return
    }
    // The connectivity flag is only evaluated when the bloom filter service is present
    val status = LRAtsManagerHelper.bloomFilterService?.getDealIdStatus(
        LRAtsManagerHelper.connectivity?.isNetworkAvailable() == false
    )
    // When the bloom filter service is absent, status is null and takes the else branch. That
    // branch's download call then does nothing, but the deal ID check still runs.
    when (status) {
        DealIDStatus.OFFLINE -> {
            LRAtsManagerHelper.setBloomFilterStatus(BloomFilterSyncStatus.ERROR)
            logSevere("Failed to sync bloom filters. No internet connection.")
            LRAtsManagerHelper.dispatchBloomFilterStatus(
                null,
                AtsException("Failed to sync bloom filters. No internet connection.")
            )
            LRAtsManagerHelper.triggerEvent(LREvent.SYNC_ERROR)
            return
        }

        DealIDStatus.ERROR -> {
            // This branch fails only when a deal ID status was already stored. If none is stored
            // yet, an ERROR leads to a download attempt instead.
            if (LRAtsManagerHelper.dealIdStatus != null) {
                LRAtsManagerHelper.setBloomFilterStatus(BloomFilterSyncStatus.ERROR)
                logSevere("Failed to sync bloom filters.")
                LRAtsManagerHelper.dispatchBloomFilterStatus(null, AtsException("Failed to sync bloom filters."))
                LRAtsManagerHelper.triggerEvent(LREvent.SYNC_ERROR)
                return
            }
            LRAtsManagerHelper.bloomFilterService?.downloadBloomFilters()
            LRAtsManagerHelper.setDealIdStatus(LRAtsManagerHelper.checkDealIdChanged())
        }

        // A FULL status marks the sync as full without starting any download.
        DealIDStatus.FULL -> {
            LRAtsManagerHelper.setBloomFilterStatus(BloomFilterSyncStatus.FULL)
            LRAtsManagerHelper.triggerEvent(LREvent.SYNC_FULL)
        }

        else -> {
            LRAtsManagerHelper.bloomFilterService?.downloadBloomFilters()
            LRAtsManagerHelper.setDealIdStatus(LRAtsManagerHelper.checkDealIdChanged())
        }
    }
    // The raw status from this pass is stored after the branch, so the next pass sees it in the
    // ERROR check above.
    LRAtsManagerHelper.setDealIdStatus(status)
    logInfo("Bloom filter sync status: ${LRAtsManagerHelper.bloomFilterStatus}")
    // A null error means success. The dispatched value is whatever status is current at this
    // point.
    LRAtsManagerHelper.dispatchBloomFilterStatus(LRAtsManagerHelper.bloomFilterStatus, null)
}
