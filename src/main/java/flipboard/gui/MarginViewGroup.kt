package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * Base for hand-laid-out views whose children always carry MarginLayoutParams. Subclasses measure
 * their children with the measure helpers below and place them with the static layout helpers,
 * which respect each child's margins and skip null and GONE children.
 */
abstract class MarginViewGroup : ViewGroup {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The layout helpers, for subclasses that call them through a name.
     */
    protected val helper: Companion = Companion

    /**
     * Rejecting other params makes addView route them through generateLayoutParams, so every
     * child ends up with MarginLayoutParams.
     */
    override fun checkLayoutParams(layoutParams: LayoutParams?): Boolean {
        return layoutParams is MarginLayoutParams
    }

    /**
     * Children added without params fill this view, with zero margins; the measure specs that
     * subclasses pass then size them.
     */
    override fun generateDefaultLayoutParams(): LayoutParams {
        return MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(params: LayoutParams): LayoutParams {
        // Margins already present are copied; plain params get zero margins.
        return if (params is MarginLayoutParams) MarginLayoutParams(params as MarginLayoutParams) else MarginLayoutParams(params)
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    /**
     * GONE children are not measured; the helpers treat them as taking no space.
     */
    override fun measureChildWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
        if (child != null && child.visibility != View.GONE) {
            super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
        }
    }

    /**
     * Measures the child against this view's specs with nothing used yet, so only the child's own
     * margins reduce the space it gets.
     */
    protected fun measureWithMargins(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
    }

    protected fun measureChildView(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureWithMargins(child, parentWidthMeasureSpec, parentHeightMeasureSpec)
    }

    protected fun measureView(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureWithMargins(child, parentWidthMeasureSpec, parentHeightMeasureSpec)
    }

    /**
     * Sizes of views including their margins, for code that measures views outside a
     * MarginViewGroup. Views without MarginLayoutParams count as having no margins.
     */
    object TextMeasurer {
        @JvmStatic
        fun outerWidth(view: View): Int {
            val lp = view.layoutParams as? MarginLayoutParams
            return (lp?.leftMargin ?: 0) + view.measuredWidth + (lp?.rightMargin ?: 0)
        }

        @JvmStatic
        fun outerHeight(view: View): Int {
            val lp = view.layoutParams as? MarginLayoutParams
            return (lp?.topMargin ?: 0) + view.measuredHeight + (lp?.bottomMargin ?: 0)
        }

        @JvmStatic
        fun getWidthWithMargins(view: View): Int = outerWidth(view)
    }

    /**
     * Layout and size helpers. Every layout helper returns the space the child took including
     * both margins, or 0 for a null or GONE child, so callers can advance a cursor by the result.
     */
    companion object {

        /** Measures the child in the given specs less its margins; GONE children are skipped. */
        @JvmStatic
        fun measureChild(child: View?, customWidthMeasureSpec: Int, customHeightMeasureSpec: Int) {
            measureChildWithSpecs(child, customWidthMeasureSpec, 0, customHeightMeasureSpec, 0)
        }

        /**
         * Measures the child in arbitrary specs (not this view's), less its margins and the space
         * already used; GONE children are skipped.
         */
        @JvmStatic
        fun measureChildWithSpecs(child: View?, customWidthMeasureSpec: Int, widthUsed: Int, customHeightMeasureSpec: Int, heightUsed: Int) {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as MarginLayoutParams
                val widthSpec = ViewGroup.getChildMeasureSpec(customWidthMeasureSpec, lp.leftMargin + lp.rightMargin + widthUsed, lp.width)
                val heightSpec = ViewGroup.getChildMeasureSpec(customHeightMeasureSpec, lp.topMargin + lp.bottomMargin + heightUsed, lp.height)
                child.measure(widthSpec, heightSpec)
            }
        }

        /**
         * Height of the child including its margins; 0 for null or GONE.
         */
        @JvmStatic
        fun getOuterHeight(child: View?): Int {
            if (child == null || child.visibility == View.GONE) return 0
            val lp = child.layoutParams as MarginLayoutParams
            return lp.topMargin + child.measuredHeight + lp.bottomMargin
        }

        /**
         * Width of the child including its margins; 0 for null or GONE.
         */
        @JvmStatic
        fun getOuterWidth(child: View?): Int {
            if (child == null || child.visibility == View.GONE) return 0
            val lp = child.layoutParams as MarginLayoutParams
            return lp.leftMargin + child.measuredWidth + lp.rightMargin
        }

        @JvmStatic
        fun heightWithMargins(child: View?): Int = getOuterHeight(child)

        @JvmStatic
        fun widthWithMargins(child: View?): Int = getOuterWidth(child)

        @JvmStatic
        fun marginHeight(child: View?): Int = getOuterHeight(child)

        @JvmStatic
        fun marginWidth(child: View?): Int = getOuterWidth(child)

        /**
         * Centers the child in the given box; margins shift it rather than shrink the box.
         */
        @JvmStatic
        fun layoutCentered(child: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (child == null || child.visibility == View.GONE) return
            val lp = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight
            val childLeft = left + lp.leftMargin + (right - left - width) / 2
            val childTop = top + lp.topMargin + (bottom - top - height) / 2
            child.layout(childLeft, childTop, childLeft + width, childTop + height)
        }

        /**
         * Places the child below topRoot, aligned horizontally between startRoot and endRoot by
         * the gravity: left/start, right/end, otherwise centered. START and END follow the
         * child's layout direction.
         */
        @JvmStatic
        fun layoutTop(view: View?, topRoot: Int, startRoot: Int, endRoot: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val lp = view.layoutParams as MarginLayoutParams
            val width = view.measuredWidth
            val height = view.measuredHeight
            val childLeft = computeLeft(view, lp, width, startRoot, endRoot, gravity)
            val childTop = topRoot + lp.topMargin
            view.layout(childLeft, childTop, childLeft + width, childTop + height)
            return lp.topMargin + height + lp.bottomMargin
        }

        /**
         * Places the child above bottomRoot, aligned horizontally like [layoutTop]. Callers
         * stacking upward subtract the result from bottomRoot.
         */
        @JvmStatic
        fun layoutBottom(view: View?, bottomRoot: Int, startRoot: Int, endRoot: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val lp = view.layoutParams as MarginLayoutParams
            val width = view.measuredWidth
            val height = view.measuredHeight
            val childLeft = computeLeft(view, lp, width, startRoot, endRoot, gravity)
            val childBottom = bottomRoot - lp.bottomMargin
            view.layout(childLeft, childBottom - height, childLeft + width, childBottom)
            return lp.topMargin + height + lp.bottomMargin
        }

        /**
         * Places the child right of leftRoot, aligned vertically between topRoot and bottomRoot
         * by the gravity: top, bottom, otherwise centered.
         */
        @JvmStatic
        fun layoutLeft(view: View?, leftRoot: Int, topRoot: Int, bottomRoot: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val lp = view.layoutParams as MarginLayoutParams
            val width = view.measuredWidth
            val height = view.measuredHeight
            val childTop = computeTop(lp, height, topRoot, bottomRoot, gravity)
            val childLeft = leftRoot + lp.leftMargin
            view.layout(childLeft, childTop, childLeft + width, childTop + height)
            return lp.leftMargin + width + lp.rightMargin
        }

        /**
         * Places the child after leftRoot in reading direction, like [layoutStart]: under RTL
         * leftRoot is a right edge and the width comes back negated, so callers add the result.
         */
        @JvmStatic
        fun layoutLeft(view: View?, leftRoot: Int, topRoot: Int, bottomRoot: Int, gravity: Int, isRtl: Boolean): Int =
            layoutStart(view, leftRoot, topRoot, bottomRoot, gravity, isRtl)

        /**
         * Places the child left of rightRoot, aligned vertically like [layoutLeft]. Callers
         * moving leftward subtract the result from rightRoot.
         */
        @JvmStatic
        fun layoutRight(view: View?, rightRoot: Int, topRoot: Int, bottomRoot: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val lp = view.layoutParams as MarginLayoutParams
            val width = view.measuredWidth
            val height = view.measuredHeight
            val childTop = computeTop(lp, height, topRoot, bottomRoot, gravity)
            val childRight = rightRoot - lp.rightMargin
            view.layout(childRight - width, childTop, childRight, childTop + height)
            return lp.leftMargin + width + lp.rightMargin
        }

        /**
         * Places the child after startRoot in reading direction. Under RTL startRoot is a right
         * edge and the width comes back negated, so callers can always add the result to
         * startRoot.
         */
        @JvmStatic
        fun layoutStart(view: View?, startRoot: Int, topRoot: Int, bottomRoot: Int, gravity: Int, isRtl: Boolean): Int {
            return if (isRtl) {
                -layoutRight(view, startRoot, topRoot, bottomRoot, gravity)
            } else {
                layoutLeft(view, startRoot, topRoot, bottomRoot, gravity)
            }
        }

        /**
         * Places the child before endRoot in reading direction. Without RTL endRoot is a right
         * edge and the width comes back negated, so callers can always add the result to endRoot.
         */
        @JvmStatic
        fun layoutEnd(view: View?, endRoot: Int, topRoot: Int, bottomRoot: Int, gravity: Int, isRtl: Boolean): Int {
            return if (isRtl) {
                layoutLeft(view, endRoot, topRoot, bottomRoot, gravity)
            } else {
                -layoutRight(view, endRoot, topRoot, bottomRoot, gravity)
            }
        }

        @JvmStatic
        fun layoutFromTop(view: View?, topRoot: Int, startRoot: Int, endRoot: Int, gravity: Int): Int =
            layoutTop(view, topRoot, startRoot, endRoot, gravity)

        @JvmStatic
        fun layoutFromBottom(view: View?, bottomRoot: Int, startRoot: Int, endRoot: Int, gravity: Int): Int =
            layoutBottom(view, bottomRoot, startRoot, endRoot, gravity)

        @JvmStatic
        fun layoutFromLeft(view: View?, leftRoot: Int, topRoot: Int, bottomRoot: Int, gravity: Int): Int =
            layoutLeft(view, leftRoot, topRoot, bottomRoot, gravity)

        @JvmStatic
        fun layoutFromRight(view: View?, rightRoot: Int, topRoot: Int, bottomRoot: Int, gravity: Int): Int =
            layoutRight(view, rightRoot, topRoot, bottomRoot, gravity)

        @JvmStatic
        fun layoutAtTop(view: View?, topRoot: Int, startRoot: Int, endRoot: Int, gravity: Int): Int =
            layoutTop(view, topRoot, startRoot, endRoot, gravity)

        @JvmStatic
        fun layoutAtBottom(view: View?, bottomRoot: Int, startRoot: Int, endRoot: Int, gravity: Int): Int =
            layoutBottom(view, bottomRoot, startRoot, endRoot, gravity)

        @JvmStatic
        fun layoutWithGravity(view: View?, topRoot: Int, startRoot: Int, endRoot: Int, gravity: Int): Int =
            layoutTop(view, topRoot, startRoot, endRoot, gravity)

        private fun computeTop(lp: MarginLayoutParams, childHeight: Int, top: Int, bottom: Int, gravity: Int): Int {
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> top + lp.topMargin
                Gravity.BOTTOM -> bottom - lp.bottomMargin - childHeight
                else -> top + lp.topMargin + (bottom - top - lp.topMargin - childHeight - lp.bottomMargin) / 2
            }
        }

        @SuppressLint("RtlHardcoded")
        private fun computeLeft(child: View, lp: MarginLayoutParams, childWidth: Int, left: Int, right: Int, gravity: Int): Int {
            val absoluteGravity = Gravity.getAbsoluteGravity(gravity, child.layoutDirection)
            return when (absoluteGravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.LEFT -> left + lp.leftMargin
                Gravity.RIGHT -> right - lp.rightMargin - childWidth
                else -> left + lp.leftMargin + (right - left - lp.leftMargin - childWidth - lp.rightMargin) / 2
            }
        }
    }
}
