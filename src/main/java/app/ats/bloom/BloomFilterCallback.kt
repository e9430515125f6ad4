/*
 * Declares the single callback through which a bloom filter sync reports its status or error.
 */
package app.ats.bloom

import ats.helper.AtsException
import com.selmemex.ats.model.BloomFilterSyncStatus

/**
 * Told how a bloom filter sync ended: the resulting sync status, or the error that stopped it.
 */
interface BloomFilterCallback {
    fun onResult(status: BloomFilterSyncStatus?, error: AtsException?)
}
