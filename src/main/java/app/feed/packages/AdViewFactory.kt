/*
 * Turns ad-row events into ad reporting. Impressions arrive either as a plain report or with a
 * bound view, and both paths share one set so each ad is counted once. A bound view with
 * verification scripts also gets a measurement session that ends when the view leaves the window.
 * Taps open the ad and report the click, and hidden ads are reported as skipped.
 */
package app.feed.packages

import android.app.Activity
import android.view.View
import ads.view.NativeAdSession
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager

/**
 * What the section page's ad rows report back through [SectionPage.AdListener2]: an ad that came
 * into view is reported as an impression once (with its view, for viewability, when it has one),
 * a tap opens the ad's link and reports the click, and an ad the reader hid is reported as skipped.
 */
class AdViewFactory(
    private val activity: Activity,
    private val adManager: AdManager2
) : SectionPage.AdListener2 {

    /** Ads whose impression was reported, so that binding a row again does not count it twice. */
    private val impressionsLogged = HashSet<Ad>()

    override fun onAdImpression(ad: Ad) {
        // Both impression paths add to the same set, so whichever of onAdImpression and
        // onAdViewBound runs first reports the ad and the other does nothing.
        if (impressionsLogged.add(ad)) {
            adManager.trackImpression(ad, ad.impression_tracking_urls, AdManager.AdEventType.IMPRESSION)
        }
    }

    override fun onAdViewBound(ad: Ad, adView: View) {
        if (impressionsLogged.add(ad)) {
            adManager.trackAdEvent(ad, ad.impression_tracking_urls, AdManager.AdEventType.IMPRESSION, null, adView)
        }
        // An ad with verification scripts is measured while its view is in the window.
        val scripts = ad.vendor_verification_scripts?.takeIf { it.isNotEmpty() } ?: return
        // When create gives no session nothing is measured; otherwise the session ends on the
        // first detach, and the listener removes itself so it runs only once.
        NativeAdSession.create(adView, activity, scripts)?.let { session ->
            session.startTracking()
            session.startPlayback()
            adView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) = Unit

                override fun onViewDetachedFromWindow(view: View) {
                    view.removeOnAttachStateChangeListener(this)
                    session.finishTracking()
                }
            })
        }
    }

    override fun onAdClicked(ad: Ad) {
        // The click opens the source URL of the item that the ad's item refers to, falling back to
        // the ad's own item.
        val item = ad.item?.refersTo ?: ad.item
        // The activity must be a FlipboardActivity here.
        AdManager.handleAdClick(activity as FlipboardActivity, FlipboardManager.instance.user.getSectionById(ad.sectionId), ad, item?.sourceURL)
        AdManager.logAdClick(ad.click_tracking_urls, ad)
    }

    override fun onAdHidden(ad: Ad) {
        adManager.trackImpression(ad, null, AdManager.AdEventType.SKIPPED)
    }
}
