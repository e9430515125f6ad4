/*
 * A suspend block, run in a coroutine, that waits the given number of milliseconds. It then asks
 * the DetailActivity to query and place an ad again, passing the stored slot, section, feed item
 * and start position unchanged.
 */
package flipboard.activities

import android.util.Log
import app.ads.AdQueryConfig as AdSlot
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.FlipLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits for [delay] milliseconds and then queries and places the ad again.
 */
internal class QueryAndPlaceAdContinuation(
    private val delay: Long,
    private val activity: DetailActivity,
    private val adSlot: AdSlot,
    private val section: Section,
    private val feedItem: FeedItem?,
    private val newContentStartsPosition: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val log = DetailActivity.log
        // The tag is FlipLog.tag for the main log, or FlipLog.tag followed by the log's name for
        // any other log.
        if (log.isEnabled) {
            Log.d(
                if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                "[queryAndPlaceAd] scheduling refresh after ${delay}ms"
            )
        }
        // If the scope is cancelled during this wait, delay throws CancellationException and the
        // ad is never requested.
        delay(delay)
        activity.queryAndPlaceAd(adSlot, section, feedItem, newContentStartsPosition)
    }
}
