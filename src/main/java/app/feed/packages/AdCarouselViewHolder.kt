/*
 * Wraps an ad's already-built view in a FrameLayout feed row. bind takes the view from the pending
 * ad, gives MRAID views the ad manager, moves the view out of any earlier parent and makes it the
 * only child of this holder's container.
 */
package app.feed.packages

import android.view.ViewGroup
import android.widget.FrameLayout
import app.feed.text.resolveThemeColor
import flipboard.core.R
import flipboard.gui.MraidAdView
import flipboard.service.AdManager2
import flipboard.service.Section

class AdCarouselViewHolder(
    private val containerView: ViewGroup,
    private val adManager: AdManager2
) : PackageItemViewHolder(containerView) {

    override fun bind(
        packageItem: PackageItem,
        section: Section
    ) {
        // The cast throws if the item is not an AdPackageItem.
        val pendingAd = (packageItem as AdPackageItem).pendingAd
        pendingAd.adView.also {
            if (it is MraidAdView) {
                it.adManager = adManager
            }

            (it.parent as? ViewGroup)?.removeView(it)

            // Android allows a view only one parent, hence the detach just before this; clearing
            // drops any ad bound earlier, so the container holds exactly one view.
            containerView.removeAllViews()
            containerView.addView(it)
        }
    }

    companion object {
        fun create(
            parent: ViewGroup,
            adManager: AdManager2,
            isFullPageAd: Boolean = false
        ): AdCarouselViewHolder {
            return AdCarouselViewHolder(
                FrameLayout(parent.context).apply {
                    // Full-page ads take the parent's height; other ads take their own content
                    // height.
                    layoutParams =
                        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (isFullPageAd) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
                    setBackgroundColor(
                        context.resolveThemeColor(R.attr.backgroundDefault)
                    )
                },
                adManager
            )
        }
    }
}
