/*
 * A full-bleed cell built in code: a FrameLayout with the image filling it and the title pinned to
 * its bottom. bindItem stores the item and fills both views; getView hands back this layout
 * itself.
 */
package cover

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.section.item.ChildViewHolder
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The cover of a section in a feed (a section-cover item): the section's image filling the cell,
 * its title over it.
 */
class CoverSectionViewHolder(context: Context) : FrameLayout(context), ChildViewHolder {

    private var item: FeedItem? = null
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val titleView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        // White text with a black shadow of radius 4 stays readable over both light and dark parts
        // of the image.
        setTextColor(0xFFFFFFFF.toInt())
        setShadowLayer(4f, 0f, 0f, 0xFF000000.toInt())
    }

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // 16dp in pixels: at density 2.0 this is 32 px on every side.
        val padding = (resources.displayMetrics.density * 16).toInt()
        titleView.setPadding(padding, padding, padding, padding)
        // Added after the image, so the FrameLayout draws the title above it; BOTTOM gravity pins
        // it to the lower edge.
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    override fun isFullBleed(): Boolean = true

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item returns before anything is assigned, so the previous item and views stay as
        // they were.
        this.item = item ?: return
        // Falls back to the section's title, and shows nothing when both are null.
        titleView.text = item.title ?: section?.title
        ImageLoader.with(context).load(item.availableImage).into(imageView)
    }
}
