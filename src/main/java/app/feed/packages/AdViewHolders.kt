/*
 * Builds the view holders of the ad rows. VAST rows move the ad's loaded view into a full-width
 * frame and report the placement. Constructed native rows bind the ad's item into an app-built
 * view and pass binds and taps to the page's ad listener. Shadow rows only reserve the height of
 * an ad drawn elsewhere.
 */
package app.feed.packages

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.feed.text.resolveThemeColor
import flipboard.core.R
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.Section

/** Detaches [adView] from any earlier row and makes it the only child of [container]. */
private fun showAdView(container: ViewGroup, adView: View?) {
    // Clearing first means a recycled container never keeps the previous ad; the ad view is then
    // taken from any other parent, since a view that has a parent cannot be added again.
    container.removeAllViews()
    if (adView != null) {
        (adView.parent as? ViewGroup)?.removeView(adView)
        container.addView(adView)
    }
}

/**
 * A VAST video ad row ([VastAdItem]): the ad's loaded player view. The ad is reported placed in
 * [section] once its row is first bound.
 */
class VastAdViewHolder private constructor(
    private val container: FrameLayout,
    private val adManager: AdManager2,
    private val section: Section
) : PackageItemViewHolder(container) {

    override fun bind(packageItem: PackageItem, section: Section) {
        val pendingAd = (packageItem as AdPackageItem).pendingAd
        showAdView(container, pendingAd.adView)
        // The placement is reported on every bind, using the section given to create rather than
        // the bind argument.
        adManager.onAdPlaced(pendingAd, this.section, null)
    }

    companion object {
        fun create(parent: ViewGroup, adManager: AdManager2, section: Section): VastAdViewHolder =
            VastAdViewHolder(
                FrameLayout(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    setBackgroundColor(context.resolveThemeColor(R.attr.backgroundDefault))
                },
                adManager,
                section
            )
    }
}

/**
 * A native ad built by the app from the ad's item ([ConstructedNativeAdView]); the page's
 * [adEventHandler] hears when an ad view is bound and when it is tapped. [isDfp] rows show a
 * Google native ad, which puts the sponsor line on top. The ad takes [maxHeight] at most.
 */
class NativeAdViewHolder private constructor(
    private val adView: ConstructedNativeAdView,
    private val adEventHandler: SectionPage.AdListener2
) : PackageItemViewHolder(adView) {

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast is unchecked because of type erasure; any AdItem whose data is a PendingAd,
        // such as VastAdItem2 or NativeAdItemMagazine, binds here.
        @Suppress("UNCHECKED_CAST")
        val pendingAd = (packageItem as AdItem<AdManager.PendingAd>).data
        // An ad without an item is neither bound nor reported.
        val adItem = pendingAd.ad.item ?: return
        adView.bindItem(adItem, section)
        adView.setOnClickListener { adEventHandler.onAdClicked(pendingAd.ad) }
        // Reporting the bound view lets the listener count the impression once and start
        // verification on this view.
        adEventHandler.onAdViewBound(pendingAd.ad, adView)
    }

    companion object {
        fun create(parent: ViewGroup, adEventHandler: SectionPage.AdListener2, isDfp: Boolean, maxHeight: Int): NativeAdViewHolder =
            NativeAdViewHolder(
                ConstructedNativeAdView.create(parent.context, sponsoredSlugOnTop = isDfp, maxHeight = maxHeight),
                adEventHandler
            )
    }
}

/**
 * The place kept in the list for an ad that is drawn floating over it: an empty view as tall as
 * the ad's view.
 */
class AdShadowViewHolder(parent: ViewGroup) : PackageItemViewHolder(View(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
}) {
    override fun bind(packageItem: PackageItem, section: Section) {
        @Suppress("UNCHECKED_CAST")
        val adView = (packageItem as? AdItem<AdManager.PendingAd>)?.data?.adView
        // The height is the ad view's current laid-out height, so it is 0 when the row is not an
        // ad row, has no ad view, or the view has not been laid out yet.
        itemView.layoutParams = itemView.layoutParams.apply { height = adView?.height ?: 0 }
    }
}
