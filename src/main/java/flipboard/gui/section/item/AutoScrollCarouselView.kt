/*
 * Shows section cards in a ViewPager that pages forward by itself every 5 seconds and wraps around
 * without end. setCardSections adds a copy of the last card at the front and of the first card at
 * the end. When a scroll settles on one of those copies, the idle listener jumps without animation
 * to the matching real card. Auto-scroll does nothing until setCardSections has set pageCount.
 * Attach, detach and touch events start or stop the timer, and every restart goes through
 * startAutoScroll, which first removes any pending task so only one is queued.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.SectionCardAdapter
import flipboard.model.ConfigSection
import flipboard.util.FlipLog

class AutoScrollCarouselView(context: Context) : ViewPager(context) {
    private var pageCount = 0
    /**
     * Starts at 1 because page 0 holds the copy of the last card.
     */
    private var currentPageIndex = 1
    private val autoScrollTask: Runnable = object : Runnable {
        override fun run() {
            // Incremented before scrolling; if this lands on the trailing copy, the idle listener
            // resets it to 1.
            currentPageIndex++
            setCurrentItem(currentPageIndex, true)
            // The task reposts itself, so the loop runs until removeCallbacks clears it.
            postDelayed(this, 5000L)
        }
    }

    init {
        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // With 3 cards A, B, C the pages are [C, A, B, C, A] and lastCardPage is 3.
                    // Settling on page 0 jumps to 3, and settling on page 4 jumps to 1.
                    val lastCardPage = pageCount - 2
                    currentPageIndex = if (currentItem == 0) {
                        setCurrentItem(lastCardPage, false)
                        lastCardPage
                    } else if (currentItem > lastCardPage) {
                        setCurrentItem(1, false)
                        1
                    } else {
                        currentItem
                    }
                }
            }

            override fun onPageSelected(position: Int) {}
        })
        // Uses reflection to store a DurationScaledScroller in the pager field looked up by name,
        // built with the Interpolator read from a static field. If either field is missing or not
        // accessible, the error is logged and the default scrolling stays.
        try {
            val field = ViewPager::class.java.getDeclaredField("x")
            field.setAccessible(true)
            var interpolatorField = ViewPager::class.java.getDeclaredField("E0")
            interpolatorField.setAccessible(true)
            val interpolator = interpolatorField[null] as Interpolator
            val scroller = DurationScaledScroller(context, interpolator)
            scroller.setDurationFactor(3.0)
            field[this] = scroller
        } catch (e: NoSuchFieldException) {
            FlipLog.internalLog.debugThrowable(e)
        } catch (e: IllegalAccessException) {
            FlipLog.internalLog.debugThrowable(e)
        }
    }

    fun startAutoScroll(delayMillis: Long) {
        stopAutoScroll()
        // With no cards nothing is scheduled. Otherwise the pager is first synced to
        // currentPageIndex.
        if (pageCount > 0) {
            currentItem = currentPageIndex
            postDelayed(autoScrollTask, delayMillis)
        }
    }

    fun stopAutoScroll() {
        removeCallbacks(autoScrollTask)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoScroll(2000)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Any press or drag pauses paging, and lifting or cancelling resumes it after 5
            // seconds.
            MotionEvent.ACTION_DOWN -> stopAutoScroll()
            MotionEvent.ACTION_MOVE -> stopAutoScroll()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> startAutoScroll(5000)
        }
        return super.onTouchEvent(ev)
    }

    fun setCardSections(cardSections: List<ConfigSection>) {
        // Wrap the cards with the last one in front and the first one at the end for endless scrolling
        val sections: MutableList<ConfigSection> = java.util.ArrayList()
        // An empty list throws here, so at least one card is required.
        sections.add(cardSections[cardSections.size - 1])
        sections.addAll(cardSections)
        sections.add(cardSections[0])
        val adapter = SectionCardAdapter(context, sections)
        setAdapter(adapter)
        // This count gates startAutoScroll and sets lastCardPage in the idle listener.
        pageCount = adapter.count
    }

    private class DurationScaledScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        private var durationFactor = 1.0
        fun setDurationFactor(scrollDurationFactor: Double) {
            durationFactor = scrollDurationFactor
        }

        /**
         * Only the duration is scaled, so with factor 3.0 a 200 ms scroll runs for 600 ms.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, (duration * durationFactor).toInt())
        }
    }
}
