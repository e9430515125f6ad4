/*
 * A ViewPager that can be sent to a page with its own scroll duration and a completion callback,
 * and that ignores touches while such a scroll is pending or running. scrollToPage stores the
 * duration in scrollDuration, clears touchEventAllowed and calls setCurrentItem. The
 * CarouselScroller installed in init reads scrollDuration when the pager starts its smooth scroll.
 * When the pager reaches the idle state, the page-change listener resets the duration, re-enables
 * touch and runs the pending callback once. scrollEnabled separately gates drag paging, and
 * onActiveChanged passes activation on to the adapter's current page.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.board.BoardCarouselAdapter
import viewstate.ViewActivation

class HomeCarouselViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs), Activatable {
    var active: Boolean = false
    var scrollEnabled = true
    private var scrollCallback: (() -> Unit)? = null
    /**
     * Eases as 1 + (t - 1)^5: t = 0 gives 0, t = 0.5 gives 1 - 1/32 = 0.96875 and t = 1 gives 1,
     * so the motion starts fast and settles slowly.
     */
    private val interpolator = Interpolator { input -> easeOutQuint(input) }
    /**
     * -1 means no override: the scroller then uses whatever duration the pager passes, or its
     * default.
     */
    private var scrollDuration = -1
    /**
     * While false, dispatchTouchEvent drops every event. It is false from the start of
     * scrollToPage until the pager next goes idle, including any initial delay.
     */
    private var touchEventAllowed: Boolean = false

    init {
        touchEventAllowed = true
        // Swap in a scroller whose duration can be overridden
        try {
            // If the reflective lookup or assignment throws, the error is swallowed and the stock
            // scroller stays. scrollDuration then has no effect on speed, but touch is still
            // blocked until idle.
            val declaredField = ViewPager::class.java.getDeclaredField("x")
            declaredField.isAccessible = true
            declaredField[this] = CarouselScroller(context, interpolator)
        } catch (e: NoSuchFieldException) {
            // Ignore
        } catch (illegalArgumentException: IllegalArgumentException) {
            // Ignore
        } catch (illegalAccessException: IllegalAccessException) {
            // Ignore
        }
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollDuration = -1
                    touchEventAllowed = true
                    // The callback is copied and the field cleared before invoking it, so a
                    // callback that calls scrollToPage again registers its new callback without
                    // losing it.
                    val scrollCallback = scrollCallback
                    this@HomeCarouselViewPager.scrollCallback = null
                    if (scrollCallback != null) {
                        scrollCallback()
                    }
                }
            }
        })
    }

    private fun easeOutQuint(input: Float): Float {
        val f = input - 1.0f
        return 1.0f + f * f * f * f * f
    }

    fun scrollToPage(
        position: Int,
        scrollDurationMillis: Int,
        initialDelayMillis: Long = 0,
        onScrollCompleteCallback: (() -> Unit)? = null
    ) {
        // If the pager is already on the target page, the callback runs synchronously and no
        // scroll state changes, because no scroll, and so no idle event, will follow.
        if (currentItem == position) {
            if (onScrollCompleteCallback != null) {
                onScrollCompleteCallback()
                return
            }
            return
        }
        scrollDuration = scrollDurationMillis
        touchEventAllowed = false
        // A callback still pending from an earlier call is run now rather than dropped, so each
        // registered callback runs once.
        this.scrollCallback?.invoke()
        this.scrollCallback = onScrollCompleteCallback
        if (initialDelayMillis > 0) {
            postDelayed({ setCurrentItem(position) }, initialDelayMillis)
        } else {
            setCurrentItem(position)
        }
    }

    /** Scrolls to [position] in [durationMillis], then runs [onScrollComplete]. */
    fun animateToItem(position: Int, durationMillis: Int, onScrollComplete: (() -> Unit)? = null) =
        scrollToPage(position, durationMillis, 0, onScrollComplete)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Because && short-circuits, super is not called and neither the pager nor its children
        // see the event.
        return touchEventAllowed && super.dispatchTouchEvent(ev)
    }

    /**
     * If the adapter's currentPosition equals its lastPosition, activation goes through
     * ViewActivation on the current page's root view; otherwise it goes to the page at
     * currentPosition. The new state is returned.
     */
    override fun onActiveChanged(active: Boolean): Boolean {
        this.active = active
        val adapter = adapter
        if (adapter is BoardCarouselAdapter) {
            val currentPosition = adapter.currentPosition
            if (currentPosition == adapter.lastPosition) {
                val currentPage = adapter.currentPage
                ViewActivation.setActivated(currentPage?.getRootView(), active)
            } else {
                adapter.getPageAt(currentPosition)?.setActive(active, true)
            }
        }
        return active
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // With scrollEnabled false, the pager never intercepts, and onTouchEvent below also
        // returns false, so children still get touches but dragging does not change page.
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(ev)
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }

    private inner class CarouselScroller(context: Context, interpolator: Interpolator) :
        Scroller(context, interpolator) {

        /**
         * Both overloads substitute scrollDuration when it is set. For example, scrollToPage(3,
         * 600) makes the smooth scroll last 600 ms whatever the distance.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, if (scrollDuration != -1) scrollDuration else duration)
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            if (scrollDuration != -1) {
                super.startScroll(startX, startY, dx, dy, scrollDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }
    }
}
