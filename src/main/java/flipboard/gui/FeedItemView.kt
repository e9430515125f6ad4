package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * Base for feed item layouts whose children always carry MarginLayoutParams; the static helpers
 * cast to that type, so a child added with plain LayoutParams would make them throw.
 */
abstract class FeedItemView : ViewGroup {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Rejecting non-margin params makes addView route them through generateLayoutParams, which
     * wraps them in MarginLayoutParams.
     */
    override fun checkLayoutParams(layoutParams: LayoutParams?): Boolean {
        return layoutParams is MarginLayoutParams
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        // Children added without params fill the parent in both directions, with zero margins.
        return MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(params: LayoutParams): LayoutParams {
        return MarginLayoutParams(params)
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    override fun measureChildWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
        // GONE children keep their previous measured size; the layout helpers skip them, so
        // leaving them unmeasured is harmless.
        if (child != null && child.visibility != View.GONE) {
            super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
        }
    }

    /**
     * Measures against the full parent specs with nothing already used, so only the child's own
     * margins reduce the space.
     */
    protected fun measureChildUsingMargins(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
    }

    /** Same as [measureChildUsingMargins], under the name of [MarginViewGroup]'s helper. */
    protected fun measureChildView(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureChildUsingMargins(child, parentWidthMeasureSpec, parentHeightMeasureSpec)
    }

    /** Same as [measureChildUsingMargins], under the name of [MarginViewGroup]'s helper. */
    protected fun measureView(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureChildUsingMargins(child, parentWidthMeasureSpec, parentHeightMeasureSpec)
    }

    /**
     * Helpers for layout and measure operations that respect the children's margins.
     */
    companion object {
        fun measureChild(child: View?, customWidthMeasureSpec: Int, customHeightMeasureSpec: Int) {
            measureChildWithSpecs(child, customWidthMeasureSpec, 0, customHeightMeasureSpec, 0)
        }

        /**
         * Unlike measureChildWithMargins, this takes arbitrary specs rather than this view's, so
         * callers can measure a child into a custom box, e.g. a column narrower than the parent.
         */
        fun measureChildWithSpecs(child: View?, customWidthMeasureSpec: Int, widthUsed: Int, customHeightMeasureSpec: Int, heightUsed: Int) {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as MarginLayoutParams
                // Margins plus space already used are treated as padding: with an EXACTLY 300
                // spec, margins 8 and 8 and widthUsed 40, a MATCH_PARENT child gets EXACTLY 244.
                val widthSpec = ViewGroup.getChildMeasureSpec(customWidthMeasureSpec, lp.leftMargin + lp.rightMargin + widthUsed, lp.width)
                val heightSpec = ViewGroup.getChildMeasureSpec(customHeightMeasureSpec, lp.topMargin + lp.bottomMargin + heightUsed, lp.height)
                child.measure(widthSpec, heightSpec)
            }
        }

        /**
         * Space a child takes vertically including margins; 0 for null or GONE, so callers can sum
         * it without checks.
         */
        @JvmStatic
        fun getOuterHeight(child: View?): Int {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as MarginLayoutParams
                return lp.topMargin + child.measuredHeight + lp.bottomMargin
            } else {
                return 0
            }
        }

        /**
         * Horizontal counterpart of getOuterHeight, with the same 0 for null or GONE.
         */
        @JvmStatic
        fun getOuterWidth(child: View?): Int {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as MarginLayoutParams
                return lp.leftMargin + child.measuredWidth + lp.rightMargin
            } else {
                return 0
            }
        }

        /**
         * Layout child so it's centered in the space provided.
         *
         * @param left Left bounding edge
         * @param top Top bounding edge
         * @param right Right bounding edge
         * @param bottom Bottom bounding edge
         */
        fun layoutCentered(child: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as MarginLayoutParams
                val width = child.measuredWidth
                val height = child.measuredHeight
                // Margins shift the centred position rather than shrink the box: in 0..100 a 40
                // wide child with leftMargin 10 lands at 40, not 30. Integer division rounds an
                // odd leftover down.
                val childLeft = lp.leftMargin + left + (right - left - width) / 2
                val childTop = lp.topMargin + top + (bottom - top - height) / 2
                child.layout(childLeft, childTop, childLeft + width, childTop + height)
            }
        }

        /**
         * Layout child at the given vertical position after the top inset.
         *
         * @param child Child to layout. Layout will be skipped for null arguments.
         * @param top Vertical offset to respect the top inset.
         * @param left Left inset bounding edge.
         * @param right Right inset bounding edge.
         * @param gravity how to align the view horizontally: [Gravity.LEFT], [Gravity.RIGHT], otherwise centered.
         */
        @JvmStatic
        fun layoutTop(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (child == null || child.visibility == View.GONE) {
                return 0
            }
            val lp = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight

            // Horizontal gravity is resolved against the child's own layout direction, so START
            // and END work here as well as LEFT and RIGHT.
            val childLeft = computeLeft(child, lp, width, left, right, gravity)
            val childTop = top + lp.topMargin

            child.layout(childLeft, childTop, childLeft + width, childTop + height)

            // Returns the height consumed including both margins so callers can advance top by it
            // for the next child; 0 when skipped.
            return lp.topMargin + height + lp.bottomMargin
        }

        /**
         * Layout child at the given vertical position before the bottom inset.
         *
         * @param child Child to layout. Layout will be skipped for null arguments.
         * @param bottom Vertical offset to respect the bottom inset.
         * @param left Left inset bounding edge.
         * @param right Right inset bounding edge.
         * @param gravity how to align the view horizontally: [Gravity.LEFT], [Gravity.RIGHT], otherwise centered.
         */
        @JvmStatic
        fun layoutBottom(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (child == null || child.visibility == View.GONE) {
                return 0
            }
            val lp = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight

            val childLeft = computeLeft(child, lp, width, left, right, gravity)
            // The child is anchored by its bottom margin edge and grows upward from there.
            val childBottom = bottom - lp.bottomMargin

            child.layout(childLeft, childBottom - height, childLeft + width, childBottom)

            // Positive height consumed, so callers stacking upward subtract it from bottom.
            return lp.topMargin + height + lp.bottomMargin
        }

        /**
         * Layout child at the given horizontal position with the given gravity against the
         * left inset bounding edge.
         *
         * @param child Child to layout. Layout will be skipped for null arguments.
         * @param left Horizontal offset to respect the left inset.
         * @param top Top inset bounding edge.
         * @param bottom Bottom inset bounding edge.
         * @param gravity how to align the view vertically: [Gravity.TOP], [Gravity.BOTTOM], otherwise centered.
         */
        @JvmStatic
        fun layoutLeft(child: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (child == null || child.visibility == View.GONE) { return 0 }

            val lp = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight

            val childTop: Int = computeTop(lp, height, top, bottom, gravity)
            // Only the leading margin offsets the position; the trailing margin is counted in the
            // returned width.
            val childLeft: Int = left + lp.leftMargin
            child.layout(childLeft, childTop, childLeft + width, childTop + height)
            return lp.leftMargin + width + lp.rightMargin
        }

        /**
         * Layout child at the given horizontal position with the given gravity against the
         * right inset bounding edge.
         *
         * @param child Child to layout. Layout will be skipped for null arguments.
         * @param right Horizontal offset to respect the right inset.
         * @param top Top inset bounding edge.
         * @param bottom Bottom inset bounding edge.
         * @param gravity how to align the view vertically: [Gravity.TOP], [Gravity.BOTTOM], otherwise centered.
         */
        @JvmStatic
        fun layoutRight(child: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (child == null || child.visibility == View.GONE) { return 0 }

            val lp = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight

            val childTop: Int = computeTop(lp, height, top, bottom, gravity)
            val childRight: Int = right - lp.rightMargin
            // Returns a positive width; callers moving leftward subtract it from right.
            child.layout(childRight - width, childTop, childRight, childTop + height)
            return lp.leftMargin + width + lp.rightMargin
        }

        /**
         * Layout child at the given horizontal position with the given gravity against the
         * start inset bounding edge.
         *
         * @param child Child to layout. Layout will be skipped for null arguments.
         * @param start Horizontal offset to respect the start inset.
         * @param top Top inset bounding edge.
         * @param bottom Bottom inset bounding edge.
         * @param gravity how to align the view vertically: [Gravity.TOP], [Gravity.BOTTOM], otherwise centered.
         * @param layoutRtl true if RTL layout is in effect; the consumed width is then returned negated.
         */
        fun layoutStart(child: View?, start: Int, top: Int, bottom: Int, gravity: Int, layoutRtl: Boolean): Int {
            // Under RTL, start is the right edge, and the negated width lets callers always add
            // the result to start, moving the cursor left.
            if (layoutRtl) {
                return -layoutRight(child, start, top, bottom, gravity)
            } else {
                return layoutLeft(child, start, top, bottom, gravity)
            }
        }

        /**
         * Layout child at the given horizontal position with the given gravity against the
         * end inset bounding edge.
         *
         * @param child Child to layout. Layout will be skipped for null arguments.
         * @param end Horizontal offset to respect the end inset.
         * @param top Top inset bounding edge.
         * @param bottom Bottom inset bounding edge.
         * @param gravity how to align the view vertically: [Gravity.TOP], [Gravity.BOTTOM], otherwise centered.
         * @param layoutRtl true if RTL layout is in effect; otherwise the consumed width is returned negated.
         */
        fun layoutEnd(child: View?, end: Int, top: Int, bottom: Int, gravity: Int, layoutRtl: Boolean): Int {
            // Mirror of layoutStart: end is the left edge under RTL, where the cursor moves right
            // and the width stays positive.
            if (layoutRtl) {
                return layoutLeft(child, end, top, bottom, gravity)
            } else {
                return -layoutRight(child, end, top, bottom, gravity)
            }
        }

        private fun computeTop(lp: MarginLayoutParams, childHeight: Int, top: Int, bottom: Int, gravity: Int): Int {
            val childTop: Int
            // Only the vertical bits are read, so horizontal bits in the same gravity value do not
            // disturb the choice.
            when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP         -> childTop = top + lp.topMargin
                Gravity.BOTTOM      -> childTop = bottom - lp.bottomMargin - childHeight
                else                -> {
                    // Leftover space after the child and both margins; a child taller than the box
                    // gives a negative value and sits above top.
                    val availableSpace = bottom - top - lp.topMargin - childHeight - lp.bottomMargin
                    childTop = top + lp.topMargin + availableSpace / 2
                }
            }
            return childTop
        }

        @SuppressLint("RtlHardcoded")
        private fun computeLeft(child: View, lp: MarginLayoutParams, childWidth: Int, left: Int, right: Int, gravity: Int): Int {
            val layoutDirection = child.layoutDirection
            val absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection)
            val childLeft: Int
            // Compares the whole resolved gravity, so any combined value, including one with
            // vertical bits set, falls into centring.
            when (absoluteGravity) {
                Gravity.LEFT    -> childLeft = left + lp.leftMargin
                Gravity.RIGHT   -> childLeft = right - lp.rightMargin - childWidth
                else            -> {
                    // A child wider than the box gives negative space and overhangs both edges
                    // evenly.
                    val availableSpace = right - left - lp.leftMargin - childWidth - lp.rightMargin
                    childLeft = left + lp.leftMargin + availableSpace / 2
                }
            }
            return childLeft
        }
    }
}
