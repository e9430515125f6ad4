/*
 * Each call casts the stored receiver to SectionFeedPresenter and hands it the ad holder to place;
 * a mistyped receiver throws.
 */
package app.feed.packages

import flipboard.service.AdManager.PendingAd as AdHolder

/**
 * Bound reference to [SectionFeedPresenter.tryToPlaceAd].
 */
internal class PlaceAdFunction(private val receiver: Any?) : (AdHolder) -> Unit {
    override fun invoke(adHolder: AdHolder) {
        (receiver as SectionFeedPresenter).tryToPlaceAd(adHolder)
    }
}
