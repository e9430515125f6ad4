/*
 * A horizontal scroll view holding one LinearLayout of TextViews, one per page of a TitleSource.
 * setPager stores the pager and registers a PageChangeListener built with this layout. setElements
 * rebuilds the titles and the highlighted set, then reapplies the pager's current page through
 * updateIndicator. updateIndicator recolors the titles and scrolls so a point between two title
 * centers sits mid-view. updateScroll separately scales, moves and fades the whole strip.
 */
package flipboard.gui.board

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.feed.text.UiUtils
import flipboard.core.R
import flipboard.model.Image

/**
 * The strip of page titles above the home carousel. The titles scroll with the pager so that the
 * current page's title sits in the middle; tapping a title moves the pager to its page. Towards
 * the last page (the board creator) the strip fades and slides as the creator asks.
 */
class SlidingTitleLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : HorizontalScrollView(context, attrs) {

    /** What the strip shows for each page. */
    interface TitleSource {
        /**
         * setElements makes one title per index from 0 until this count. A count of 0 leaves the
         * strip empty, and updateIndicator then returns early.
         */
        fun getTitleCount(): Int
        fun getTitleLogo(position: Int): Image?
        fun getTitleAvatar(position: Int): Image?
        fun isLastTitle(i: Int): Boolean
        fun getPageTitle(position: Int): CharSequence
        /**
         * Indices for which this is true get the highlight color whether or not they are selected.
         */
        fun isHighlightedTitle(i: Int): Boolean
    }

    /** Pages described for a title strip with badges and dismissable entries. */
    interface TitleProvider {
        fun getPageCount(): Int
        fun hasBadge(position: Int): Boolean
        fun getPrimaryImage(position: Int): Image?
        fun getSecondaryImage(position: Int): Image?
        fun getPageTitle(position: Int): String
        fun isDismissable(position: Int): Boolean
    }

    /**
     * This is the scroll view's only child, and child i is the title of page i.
     */
    private val tabStrip = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    /**
     * Stays null until setPager runs, so a tap on a title does nothing before then.
     */
    private var pager: ViewPager? = null
    private val selectedColor = UiUtils.getThemeColor(context, R.attr.textPrimary)
    private val unselectedColor = UiUtils.getThemeColor(context, R.attr.textTertiary)
    private val highlightedColor = UiUtils.getColorRes(context, R.color.brand_red)
    /**
     * Indices of highlighted titles; cleared and refilled by each setElements call.
     */
    private val highlighted = HashSet<Int>()

    /** The index of the title of the current page. */
    var currentSelected: Int = 0
        /**
         * Set only by updateIndicator, to the page that is past the half-way point of the swipe.
         */
        private set

    init {
        isHorizontalScrollBarEnabled = false
        // fillViewport stretches the strip to at least the view's width, so a few short titles
        // still span the view.
        isFillViewport = true
        addView(tabStrip, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun getTabStrip(): ViewGroup = tabStrip

    /** The view of the title at [position], or null when there is none. */
    fun getTitleView(position: Int): View? = tabStrip.getChildAt(position)

    /** Follows [viewPager]: its scrolling moves the titles and a tapped title selects its page. */
    fun setPager(viewPager: ViewPager) {
        pager = viewPager
        // The listener is added, not set, so other listeners of the pager keep working.
        viewPager.addOnPageChangeListener(PageChangeListener(this))
    }

    /** Shows the titles of [source], one per page, keeping the current page selected. */
    fun setElements(source: TitleSource) {
        tabStrip.removeAllViews()
        highlighted.clear()
        // 12 dp of side padding in pixels, for example 36 px at density 3.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        for (position in 0 until source.getTitleCount()) {
            if (source.isHighlightedTitle(position)) {
                highlighted.add(position)
            }
            val title = TextView(context).apply {
                text = source.getPageTitle(position)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setPadding(padding, 0, padding, 0)
                // position is the loop value captured for this title, so each tap goes to its own
                // page, animated.
                setOnClickListener { pager?.setCurrentItem(position, true) }
            }
            tabStrip.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // The index is clamped to the last title. A current page 5 with 3 titles selects 2; with
        // no titles the index is 0, and updateIndicator returns at once.
        val current = pager?.currentItem ?: 0
        updateIndicator(current.coerceAtMost((tabStrip.childCount - 1).coerceAtLeast(0)), 0f)
    }

    /**
     * Marks the title of [position] as selected and scrolls the strip so that the point
     * [positionOffset] of the way from its title to the next one is in the middle.
     */
    fun updateIndicator(position: Int, positionOffset: Float) {
        val count = tabStrip.childCount
        if (count == 0) {
            return
        }
        // The next title takes over once the swipe is past half-way: position 2 with offset 0.6
        // selects 3. At the last title there is no next one, so the selection stays.
        val selected = if (positionOffset > 0.5f && position + 1 < count) position + 1 else position
        currentSelected = selected
        for (i in 0 until count) {
            val title = tabStrip.getChildAt(i) as TextView
            title.setTextColor(
                when {
                    // A selected highlighted title keeps its highlight color, so the selected
                    // color shows only on plain titles.
                    i == selected -> if (i in highlighted) highlightedColor else selectedColor
                    i in highlighted -> highlightedColor
                    else -> unselectedColor
                }
            )
        }
        // The scroll follows position, not selected, so it moves smoothly while the selection
        // jumps at half-way.
        val from = tabStrip.getChildAt(position) ?: return
        // At the last title there is no next one, so the strip centers on that title alone.
        val to = tabStrip.getChildAt(position + 1) ?: from
        val fromCenter = from.left + from.width / 2f
        val toCenter = to.left + to.width / 2f
        // Linear interpolation between the two centers: centers 100 and 300 at offset 0.25 give
        // 150.
        val center = fromCenter + (toCenter - fromCenter) * positionOffset
        // Puts center at mid-view; HorizontalScrollView clamps negative or too-large values to its
        // scroll range.
        scrollTo((center - width / 2f).toInt(), 0)
    }

    /**
     * Near the last page the titles turn into the board creator's search input: [progress] runs
     * from 0 (one page before it) to 1 (on it), where the strip has the input's [textScale] and is
     * moved down by its [inputOffset] pixels, fading out as the input takes its place.
     */
    fun updateScroll(progress: Float, textScale: Float, inputOffset: Float) {
        // Scale runs linearly from 1 down to textScale: textScale 0.8 at progress 0.5 gives 0.9.
        val scale = 1f - progress * (1f - textScale)
        tabStrip.scaleX = scale
        tabStrip.scaleY = scale
        tabStrip.translationY = progress * inputOffset
        // Alpha is 1 - progress, so 0.25 gives 0.75 and the strip is invisible on the last page.
        tabStrip.alpha = 1f - progress
    }
}
