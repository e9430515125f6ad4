/*
 * The media view and the overlay both fill the frame. setPageHeights pushes the overlay below the
 * header and bounds its height, and setIndex picks which page of the item the overlay shows. bind
 * loads the image only for single-page items and always hands the item to the overlay; carousel
 * activation is forwarded to the overlay as well.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import flipboard.gui.CarouselView
import flipboard.gui.FLMediaView
import flipboard.gui.section.CarouselPageListener
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * One carousel page of a storyboard item that is drawn over an image: a page of a multi-page item
 * (over the storyboard's panning background) or a single image with overlays (over its own
 * image). The page body starts below the carousel header and shows the item's overlays for the
 * page's index.
 */
class ItemPageView(context: Context) : FrameLayout(context), ChildViewHolder, CarouselPageListener, CarouselView.LightIndicatorPage {

    private val imageView = FLMediaView(context)
    private val overlayView = StoryboardOverlayView(context)
    private var item: FeedItem? = null
    private var bodyHeight = 0

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(overlayView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** The body of the page is [bodyHeight] high and starts [headerHeight] below the top. */
    fun setPageHeights(headerHeight: Int, bodyHeight: Int) {
        this.bodyHeight = bodyHeight
        (overlayView.layoutParams as LayoutParams).apply {
            topMargin = headerHeight
            // A body height of zero or less lets the overlay fill the rest of the frame below the
            // header margin.
            height = if (bodyHeight > 0) bodyHeight else LayoutParams.MATCH_PARENT
        }
        // The changed params take effect on the next layout pass.
        overlayView.requestLayout()
    }

    /** The page of the item that this view shows. */
    fun setIndex(index: Int) {
        overlayView.index = index
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.item = item
        // Pages of a multi-page item are transparent over the storyboard's panning background.
        if (item.isMultiPage) {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
            imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP)
            // Uses the item's own image and falls back to availableImage when it is null.
            ImageLoader.with(context).load(item.image ?: item.availableImage).into(imageView)
        }
        overlayView.bind(parentSection, section, item)
    }

    override fun setCarouselPageActive(pageActive: Boolean) {
        overlayView.setCarouselPageActive(pageActive)
    }
}
