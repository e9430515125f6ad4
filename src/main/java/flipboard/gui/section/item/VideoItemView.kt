/*
 * Stacks three views in a FrameLayout: the poster fills the tile, the play mark sits centred over
 * it, and the title bar sits at the bottom over both. bindItem sets the title and loads the
 * poster; a null item leaves the last bind showing.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * A video in one of a page's smaller slots: its poster with a play mark and its title; a tap
 * (handled by the page) plays it.
 */
class VideoItemView(context: Context) : FrameLayout(context), ChildViewHolder {

    private var item: FeedItem? = null
    private val posterView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val playView = ImageView(context).apply { setImageResource(android.R.drawable.ic_media_play) }
    private val titleView = TextView(context)

    init {
        addView(posterView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(playView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        val padding = (resources.displayMetrics.density * 8).toInt()
        titleView.setPadding(padding, padding, padding, padding)
        // These literals are Long in Kotlin, so toInt gives the ARGB int: black at alpha 0x99 out
        // of 0xFF for the bar, and opaque white for its text.
        titleView.setBackgroundColor(0x99000000.toInt())
        titleView.setTextColor(0xFFFFFFFF.toInt())
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    override fun isVideoTile(): Boolean = true

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        this.item = item ?: return
        titleView.text = item.title
        // Uses the poster image and falls back to the item's available image when there is no
        // poster.
        ImageLoader.with(context).load(item.posterImage ?: item.availableImage).into(posterView)
    }
}
