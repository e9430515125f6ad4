package flipboard.gui.section.item

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.sign

/**
 * Facilitate nesting ViewPager2s in the same and opposite [ViewPager2.getOrientation] by
 * asking parents not to intercept touches that children should handle, and back.
 */
internal class NestedPagerTouchLayout(context: Context) : FrameLayout(context) {
    // Cached ViewConfiguration and system-wide constant values
    private var lastTouchX: Float = 0f
    /**
     * This is the point where the gesture went down; every later move is measured from it, not
     * from the previous move.
     */
    private var lastTouchY: Float = 0f
    private var touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop

    private val child get() = getChildAt(0)

    private val parentViewPager: ViewPager2?
        get() {
            // Find nearest ViewPager2 parent, or return null
            var v = parent as? View
            while (v != null && v !is ViewPager2) {
                v = v.parent as? View
            }
            // This returns null when there is no ViewPager2 ancestor, and this layout then leaves
            // touches alone.
            return v as? ViewPager2
        }

    private fun canChildScroll(orientation: Int, delta: Float): Boolean {
        // A finger moving by a positive delta scrolls content the other way, so the sign is
        // flipped to get the scroll direction.
        val direction = -sign(delta).toInt()

        // Orientation values 0 and 1 are horizontal and vertical; any other value throws.
        when (orientation) {
            // With no child there is nothing to scroll, so this counts as not scrollable.
            0 -> return child?.canScrollHorizontally(direction) ?: false
            1 -> return child?.canScrollVertically(direction) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    private fun interceptTouch(e: MotionEvent) {
        val pager = parentViewPager ?: return // Fail if there is no parent ViewPager2

        val orientation = pager.orientation
        // A child that cannot scroll either way along the parent's axis leaves the gesture
        // entirely to the parent.
        if (!canChildScroll(orientation, -1f) && !canChildScroll(orientation, 1f)) {
            return // Not scrollable. Don't handle it
        }

        if (e.action == MotionEvent.ACTION_DOWN) {
            // Remember the touched point
            lastTouchX = e.x
            lastTouchY = e.y
            // Ask parent not to intercept this gesture because we want it
            parent.requestDisallowInterceptTouchEvent(true)
            return
        } else if (e.action != MotionEvent.ACTION_MOVE) {
            return // Not ACTION_MOVE. Don't handle it
        }

        // Calculate the difference between current touched point and previous touched point
        val dx: Float = e.x - lastTouchX
        val dy: Float = e.y - lastTouchY

        val isParentHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL

        // Weight the difference because moving the finger diagonally is uncomfortable.
        val scaledDx: Float = abs(dx) * if (isParentHorizontal) .5f else 1f
        val scaledDy: Float = abs(dy) * if (isParentHorizontal) 1f else .5f

        // We detected the user is dragging
        val dragDetectedX = scaledDx > touchSlop
        val dragDetectedY = scaledDy > touchSlop

        // We cannot tell anything before dragging
        if (!dragDetectedX && !dragDetectedY) {
            return
        }

        // scaledDy is bigger means vertical dragging
        val thisDraggingVertical = scaledDy > scaledDx
        if (isParentHorizontal == thisDraggingVertical) {
            // The gesture is perpendicular to the parent.
            // Allow parents to intercept it.
            parent.requestDisallowInterceptTouchEvent(false)
            return
        }

        // The gesture is parallel to the parent.
        // Keep it if the child can scroll in that direction.
        val dDelta: Float = if (isParentHorizontal) dx else dy
        val childCanScroll: Boolean = canChildScroll(orientation, dDelta)
        if (childCanScroll) {
            // Keep parents from intercepting because the child can scroll.
            parent.requestDisallowInterceptTouchEvent(true)
            return
        }
        // Parent handles the touch event
        parent.requestDisallowInterceptTouchEvent(false)
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        interceptTouch(e)
        // This only adjusts the parent's interception and never takes the touch stream for itself.
        return super.onInterceptTouchEvent(e)
    }
}
