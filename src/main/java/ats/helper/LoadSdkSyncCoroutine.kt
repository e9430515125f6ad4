package ats.helper

import app.consent2.logInfo
import com.selmemex.ats.model.LREvent
import kotlinx.coroutines.CoroutineScope

/**
 * Decides whether the bloom filters are synchronized automatically or a sync event is raised.
 */
internal suspend fun CoroutineScope.loadSdkSync() {
    val shouldRefresh = checkBloomFilterRefresh()
    logInfo(this, "Should refresh bloom filters: $shouldRefresh")
    // Automatic sync runs only when the configuration flag is exactly true; a missing
    // configuration raises the sync event instead.
    if (shouldRefresh) {
        if (getConfigService()?.configuration?.syncConfiguration?.isAutomaticSyncEnabled == true) {
            syncBloomFilters(null)
        } else {
            triggerEvent(LREvent.SHOULD_SYNCHRONIZE)
        }
    } else if (checkPlacementNotApproved() || hasApiKey()) {
        triggerEvent(LREvent.SYNC_FULL)
    }
}
