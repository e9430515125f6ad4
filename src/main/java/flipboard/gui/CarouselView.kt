/*
 * Shows a list of items as swipeable pages, with a header (indicator, optional sponsored slug,
 * title) and a next-page arrow laid over them. PagesAdapter asks the caller's CarouselAdapter for
 * each page view, maps it by position in pageViews and keeps destroyed views per view type in
 * recycledViews. The pager's page changes drive the indicator, the arrow and the header colors,
 * then pass on to the caller's listener. setViewAdapter and setItems both rebuild every page.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A horizontal pager of pages built by a [CarouselAdapter], with a header over the pages (the
 * title of the item the carousel shows, and a "sponsored" slug in ad mode) and a line indicator of
 * the current page. The storyboard shows its pages in it.
 */
class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** Builds the page views of a carousel's items. */
    interface CarouselAdapter<T> {
        /** Pages of the same type can reuse each other's views. */
        fun getItemViewType(item: T, position: Int): Int

        fun getCarouselItemView(item: T, position: Int, convertView: View?, parent: ViewGroup): View?
    }

    /** A page that is drawn over a dark image, so that the indicator over it is drawn light. */
    interface LightIndicatorPage

    private val pager = ViewPager(context)
    private val header = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val space = resources.getDimensionPixelSize(R.dimen.spacing_16)
        setPadding(space, space, space, resources.getDimensionPixelSize(R.dimen.spacing_8))
    }
    private val slugView = TextView(context).apply {
        setText(R.string.sponsored_title)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        visibility = View.GONE
    }
    private val titleView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        maxLines = 2
    }
    private val indicator = PageIndicatorView(context, context.getString(R.string.line), this)
    private val arrowHint = ImageView(context).apply {
        setImageResource(R.drawable.ic_arrow_back)
        // The back arrow turned around points to the next page.
        rotation = 180f
        visibility = View.GONE
    }

    private var adapter: CarouselAdapter<Any?>? = null
    private var items: List<Any?> = emptyList()
    /**
     * Position to the page view built there; getViewAt and hasLightIndicator read it, so a page
     * not yet built reads as null.
     */
    private val pageViews = SparseArray<View>()
    /**
     * View type to the views of destroyed pages. instantiateItem takes the last one as
     * convertView, and destroyItem adds to it.
     */
    private val recycledViews = SparseArray<MutableList<View>>()
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null
    private var adMode = false

    init {
        pager.id = View.generateViewId()
        pager.adapter = PagesAdapter()
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                indicator.setPositionOffset(position, positionOffset)
                // The arrow hides once the pages have moved by at least a pixel. It stays hidden,
                // because only showArrowHint shows it again.
                if (positionOffsetPixels != 0) arrowHint.visibility = View.GONE
                pageChangeListener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                // Header colors follow the newly selected page before the caller's listener hears
                // of it.
                updateHeaderColors(position)
                pageChangeListener?.onPageSelected(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                pageChangeListener?.onPageScrollStateChanged(state)
            }
        })
        // The pager is added first, so the header and arrow added after it are drawn over the
        // pages.
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        header.addView(indicator, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        header.addView(slugView)
        header.addView(titleView)
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        val space = resources.getDimensionPixelSize(R.dimen.spacing_16)
        addView(arrowHint, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = space })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The header is measured before the pager builds its pages, so they know its height.
        measureChild(header, widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /** The height the header takes over the top of the pages. */
    val headerHeight: Int
        get() = header.measuredHeight

    /** The number of pages. */
    val viewCount: Int
        get() = items.size

    @Suppress("UNCHECKED_CAST")
    fun <T> setViewAdapter(adapter: CarouselAdapter<T>) {
        // The unchecked cast means this adapter later receives entries of items as Any?. So the
        // list passed to setItems must hold the adapter's T, or the adapter's own code fails on
        // the wrong type.
        this.adapter = adapter as CarouselAdapter<Any?>
        refresh(true)
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener?) {
        pageChangeListener = listener
    }

    fun <T> setItems(items: List<T>) {
        // The caller's list is kept as given, and getCount reads its size on each call.
        this.items = items
        indicator.setIndicatorCount(items.size)
        refresh(true)
        // The first page counts as selected once the pages exist.
        if (items.isNotEmpty()) {
            // Posting defers this to a later turn of the main loop, after the pager has had a
            // chance to build the current page, so hasLightIndicator can find its view.
            post {
                updateHeaderColors(pager.currentItem)
                pageChangeListener?.onPageSelected(pager.currentItem)
            }
        }
    }

    /** Shows the title of the item (and its section's, when the item has none) over the pages. */
    fun setHeaderItem(section: Section, item: FeedItem) {
        // An item whose title is null falls back to the section's title.
        titleView.text = item.title ?: section.title
        // With no title from either the item or the section, the title view is removed from the
        // layout rather than left as empty space.
        titleView.visibility = if (titleView.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** Marks the carousel as an ad: the header shows the "sponsored" slug. */
    fun enableAdMode() {
        adMode = true
        slugView.visibility = View.VISIBLE
    }

    /** Shows an arrow pointing to the next page until the user first moves the pages. */
    fun showArrowHint() {
        arrowHint.visibility = View.VISIBLE
    }

    /** The view of the page at [position], or null when it is not built. */
    fun getViewAt(position: Int): View? = pageViews.get(position)

    /** Builds the pages again; with [force] also the ones that are showing. */
    fun refresh(force: Boolean) {
        // getItemPosition answers POSITION_NONE, so notifyDataSetChanged makes the pager destroy
        // and rebuild every page. With force, the position map and the kept views are also dropped
        // beforehand.
        if (force) {
            pageViews.clear()
            recycledViews.clear()
        }
        pager.adapter?.notifyDataSetChanged()
    }

    /** Whether the indicator is drawn light over the page at [index]. */
    fun hasLightIndicator(index: Int): Boolean = getViewAt(index) is LightIndicatorPage

    private fun updateHeaderColors(position: Int) {
        // White over a LightIndicatorPage; otherwise the theme's primary text color.
        val color = if (hasLightIndicator(position)) context.getColor(R.color.white) else app.feed.text.UiUtils.resolveThemeColor(context, R.attr.textPrimary)
        titleView.setTextColor(color)
        slugView.setTextColor(color)
        indicator.invalidate()
    }

    private inner class PagesAdapter : PagerAdapter() {
        override fun getCount(): Int = items.size

        /**
         * The page object that instantiateItem returns is the view itself, so identity is the
         * test.
         */
        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        // Every page is rebuilt on a data change, so that refresh shows the items' new state.
        override fun getItemPosition(item: Any): Int = POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = items[position]
            val viewAdapter = adapter
            // Without an adapter every page counts as type 0 and gets an empty placeholder View.
            val type = viewAdapter?.getItemViewType(item, position) ?: 0
            // Takes the most recently destroyed view of this type, or null when there is none, so
            // the adapter must build one.
            val convertView = recycledViews.get(type)?.removeLastOrNull()
            val view = viewAdapter?.getCarouselItemView(item, position, convertView, container) ?: View(context)
            // The type is tagged on the view so that destroyItem knows which list to put it in.
            view.setTag(R.id.carousel_view, type)
            (view.parent as? ViewGroup)?.removeView(view)
            container.addView(view)
            // Overwrites whatever view was mapped at this position before.
            pageViews.put(position, view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            val view = item as View
            container.removeView(view)
            // A newer view may already be mapped at this position; the identity check keeps that
            // mapping.
            if (pageViews.get(position) === view) pageViews.remove(position)
            // Views without an Int tag are dropped instead of kept for reuse.
            val type = view.getTag(R.id.carousel_view) as? Int ?: return
            val recycled = recycledViews.get(type) ?: mutableListOf<View>().also { recycledViews.put(type, it) }
            recycled.add(view)
        }
    }
}
