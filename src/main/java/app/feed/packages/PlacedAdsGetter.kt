/*
 * Each call casts the stored receiver to SectionFeedPresenter and returns its placed ads as an
 * Int-keyed TreeMap; a mistyped receiver throws.
 */
package app.feed.packages

import flipboard.service.AdManager.PendingAd as AdHolder
import java.util.TreeMap

/**
 * Bound reference to [SectionFeedPresenter.getPlacedAds].
 */
internal class PlacedAdsGetter(private val receiver: Any?) : () -> TreeMap<Int, AdHolder> {
    override fun invoke(): TreeMap<Int, AdHolder> {
        return (receiver as SectionFeedPresenter).getPlacedAds()
    }
}
