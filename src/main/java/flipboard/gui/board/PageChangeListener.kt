/*
 * Moves the sliding title indicator as the pager scrolls, and snaps it to a selected page only
 * when the last reported scroll state is idle.
 */
package flipboard.gui.board

import androidx.viewpager.widget.ViewPager

/**
 * Updates the indicator of [SlidingTitleLayout] as the pager scrolls.
 */
class PageChangeListener internal constructor(private val titleLayout: SlidingTitleLayout) : ViewPager.OnPageChangeListener {
    /**
     * Starts at 0, which equals SCROLL_STATE_IDLE.
     */
    private var scrollState: Int = 0
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val tabStrip = titleLayout.getTabStrip()
        val tabCount = tabStrip.childCount
        // Offsets are ignored for positions that have no tab, such as any position while the strip
        // is empty.
        if (tabCount == 0 || position < 0 || position >= tabCount) {
            return
        }
        titleLayout.updateIndicator(position, positionOffset)
    }

    override fun onPageScrollStateChanged(state: Int) {
        scrollState = state
    }

    override fun onPageSelected(position: Int) {
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            titleLayout.updateIndicator(position, 0f)
        }
    }
}
