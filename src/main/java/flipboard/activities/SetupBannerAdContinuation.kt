/*
 * A suspend block that queries and places the ad right away, with no delay, passing resumePln as
 * the starting position.
 */
package flipboard.activities

import app.ads.AdQueryConfig as AdSlot
import flipboard.model.FeedItem
import flipboard.service.Section
import kotlinx.coroutines.CoroutineScope

internal class SetupBannerAdContinuation(
    private val activity: DetailActivity,
    private val adSlot: AdSlot,
    private val section: Section,
    private val feedItem: FeedItem?,
    private val resumePln: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.queryAndPlaceAd(adSlot, section, feedItem, resumePln)
    }
}
