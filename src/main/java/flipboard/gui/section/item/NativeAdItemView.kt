/*
 * Wraps one ad view, made through the factory, in a frame. Binding stores the item and passes it,
 * with the section, straight to the ad view.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A native ad on a section page: the ad built from the item's fields (title, image, call to
 * action) by [ConstructedNativeAdView]. With [useBindableModel] (a unified native ad) the ad view
 * also pauses and resumes the ad's video itself.
 */
class NativeAdItemView(context: Context, useBindableModel: Boolean) : FrameLayout(context), ChildViewHolder {

    private var item: FeedItem? = null
    /**
     * The ad view is created once per item view, so the bindable mode is fixed at construction.
     */
    private val adView = ConstructedNativeAdView.FACTORY.create(context, useBindableModel)

    init {
        addView(adView)
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item returns early and keeps the last ad shown.
        this.item = item ?: return
        adView.bindItem(item, section)
    }
}
