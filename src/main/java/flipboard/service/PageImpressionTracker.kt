/*
 * A position outside the list, a page with no pending ad, or a pending ad with no ad loaded logs
 * nothing; otherwise the ad's impression value, tracking URLs and view go to
 * AdManager.logImpression.
 */
package flipboard.service

import flipboard.gui.section.Group

/**
 * Logs the impression of the ad on a page of a flipped section when that page is shown (once per
 * ad; AdManager ignores an impression it has logged already).
 */
object PageImpressionTracker {

    @JvmStatic
    fun onPageShown(position: Int, pages: List<Group>) {
        val pendingAd = pages.getOrNull(position)?.ad ?: return
        val ad = pendingAd.ad ?: return
        AdManager.logImpression(ad.impressionValue, AdManager.AdEventType.IMPRESSION, ad.impression_tracking_urls, ad, pendingAd.adView)
    }
}
