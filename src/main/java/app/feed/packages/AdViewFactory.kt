package app.feed.packages

import android.app.Activity
import android.view.View
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdManager2

/**
 * What the section page's ad rows report back through [SectionPage.AdListener2]: an ad that came
 * into view is reported as an impression once (with its view, for viewability, when it has one),
 * a tap fires the ad's click trackers, and an ad the reader hid is reported as skipped.
 */
class AdViewFactory(
    private val activity: Activity,
    private val adManager: AdManager2
) : SectionPage.AdListener2 {

    /** Ads whose impression was reported, so that binding a row again does not count it twice. */
    private val impressionsLogged = HashSet<Ad>()

    override fun onAdImpression(ad: Ad) {
        if (impressionsLogged.add(ad)) {
            adManager.trackImpression(ad, ad.impression_tracking_urls, AdManager.AdEventType.IMPRESSION)
        }
    }

    override fun onAdViewBound(ad: Ad, adView: View) {
        if (impressionsLogged.add(ad)) {
            adManager.trackAdEvent(ad, ad.impression_tracking_urls, AdManager.AdEventType.IMPRESSION, null, adView)
        }
    }

    override fun onAdClicked(ad: Ad) {
        ad.click_tracking_urls?.forEach { url ->
            AdManager.trackAdMetric(url, ad, false, false)
        }
    }

    override fun onAdHidden(ad: Ad) {
        adManager.trackImpression(ad, null, AdManager.AdEventType.SKIPPED)
    }
}
