/*
 * Builds one equal-width icon tab per pager page and keeps the highlight on the page the pager
 * shows. A tab tap sets the pager's current item, which fires onPageSelected, which calls
 * selectTab. The initial page is set on the pager and also selected directly.
 */
package flipboard.gui.tabs

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import adapters.IconPagerAdapter

/**
 * A strip of tabs over a ViewPager, one icon per page (IconPagerAdapter): tapping a tab shows its
 * page, and the tab of the page shown is highlighted while the pager moves.
 */
class SlidingTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private var viewPager: ViewPager? = null

    init {
        orientation = HORIZONTAL
    }

    /** Builds the tabs of adapter's pages and shows page initialPage. */
    fun setViewPager(initialPage: Int, pager: ViewPager, adapter: IconPagerAdapter) {
        viewPager = pager
        removeAllViews()
        for (position in 0 until adapter.count) {
            val tab = ImageView(context)
            val icon = adapter.getPageIconResId(position)
            // A resource id of 0 means the page has no icon, so the tab stays empty but still
            // takes its share of the width and keeps its description.
            if (icon != 0) {
                tab.setImageResource(icon)
            }
            tab.scaleType = ImageView.ScaleType.CENTER_INSIDE
            tab.contentDescription = adapter.getPageTitle(position)
            tab.setOnClickListener { pager.currentItem = position }
            // Width 0 with weight 1 splits the strip evenly: with four pages, each tab gets a
            // quarter.
            addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { gravity = Gravity.CENTER })
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectTab(position)
            }
        })
        pager.currentItem = initialPage
        selectTab(initialPage)
    }

    private fun selectTab(position: Int) {
        for (i in 0 until childCount) {
            val tab = getChildAt(i)
            // Only the tab at position is selected and opaque; with three tabs and position 1,
            // tabs 0 and 2 drop to alpha 0.5.
            tab.isSelected = i == position
            tab.alpha = if (i == position) 1f else 0.5f
        }
    }
}
