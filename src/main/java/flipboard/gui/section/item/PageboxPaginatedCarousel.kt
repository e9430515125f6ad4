/*
 * A vertical layout holds a title over a horizontal RecyclerView whose PagerSnapHelper settles
 * each fling on one page. setPagebox styles the title and background from the render hints and
 * copies the pagebox items into pages, which the inner adapter reads directly. bindItem only
 * records the item. Because the adapter shares that list, the list must change only together with
 * a notify call.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.math.ColorUtils
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * A pagebox shown as a carousel that swipes one page at a time: the pagebox's title over one page
 * per item (its image and title), on the pagebox's background colour.
 */
class PageboxPaginatedCarousel(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), PageboxView {

    private var item: FeedItem? = null
    private val titleView = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f) }
    private val pages = mutableListOf<FeedItem>()
    private val recyclerView = RecyclerView(context)

    init {
        orientation = VERTICAL
        val padding = (resources.displayMetrics.density * 12).toInt()
        titleView.setPadding(padding, padding, padding, padding)
        addView(titleView)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = PageAdapter()
        PagerSnapHelper().attachToRecyclerView(recyclerView)
        // Height 0 with weight 1 gives the pages all the height left under the title.
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    /**
     * Always true, so the page treats this view as swiping by itself.
     */
    override fun isSwipeable(): Boolean = true

    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        this.item = item
    }

    override fun setPagebox(pagebox: SidebarGroup) {
        val hints = pagebox.pageboxHints
        // A hint without a colour leaves the background or title colour as it was set before.
        hints.backgroundColor?.let { setBackgroundColor(ColorUtils.parseColor(it)) }
        titleView.text = pagebox.title
        hints.titleColor?.let { titleView.setTextColor(ColorUtils.parseColor(it)) }
        pages.clear()
        // A null item list leaves no pages.
        pages.addAll(pagebox.items.orEmpty())
        // Every page is rebound, since the new list is not diffed against the old one.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private class PageHolder(val page: LinearLayout, val image: ImageView, val title: TextView) : RecyclerView.ViewHolder(page)

    private inner class PageAdapter : RecyclerView.Adapter<PageHolder>() {
        override fun getItemCount(): Int = pages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val image = ImageView(parent.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            val title = TextView(parent.context)
            val page = LinearLayout(parent.context).apply {
                orientation = VERTICAL
                // Each page fills the RecyclerView in both directions, so one page covers the
                // whole visible width.
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // The image takes the height the title text leaves.
                addView(image, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
                addView(title)
            }
            return PageHolder(page, image, title)
        }

        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            val pageItem = pages[position]
            holder.title.text = pageItem.title
            // Tags the page with its item, so the item can be read back from the view.
            holder.page.tag = pageItem
            ImageLoader.with(context).load(pageItem.availableImage).into(holder.image)
        }
    }
}
