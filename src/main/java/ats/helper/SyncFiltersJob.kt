/*
 * Wraps syncFiltersBody as a suspend function value that receives a scope, so a caller can launch
 * it as a job. It runs the body on the IO dispatcher and turns any exception into a dispatched
 * error.
 */
package ats.helper

import app.ats.bloom.BloomFilterCallback
import app.consent2.logFine
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.LREvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the bloom filter sync on the IO dispatcher and reports cancellation or failure.
 */
internal class SyncFiltersJob(
    private val callback: BloomFilterCallback?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            withContext(Dispatchers.IO) {
                syncFiltersBody(callback)
            }
        } catch (e: CancellationException) {
            scope.logFine("Bloom filter sync has been canceled.")
            LRAtsManagerHelper.dispatchBloomFilterStatus(
                null,
                AtsException("Error occurred while trying to sync bloom filters: " + e.message)
            )
        } catch (e: Exception) {
            // Any other failure is reported in the same three steps the body uses: set the ERROR
            // status, dispatch the error, then fire SYNC_ERROR.
            LRAtsManagerHelper.setBloomFilterStatus(BloomFilterSyncStatus.ERROR)
            LRAtsManagerHelper.dispatchBloomFilterStatus(
                null,
                AtsException("Error occurred while trying to sync bloom filters: " + e.message)
            )
            LRAtsManagerHelper.triggerEvent(LREvent.SYNC_ERROR)
        }
    }
}
