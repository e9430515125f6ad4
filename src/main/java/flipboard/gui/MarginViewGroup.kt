/*
 * Abstract FeedItemView that turns any LayoutParams it is given into MarginLayoutParams and
 * republishes FeedItemView's static measure and layout helpers under several extra names. The
 * companion object forwards each alias to FeedItemView, often through another alias, so every name
 * for one operation returns the same result. The helper property gives subclasses the companion as
 * a value. TextMeasurer adds margins to a view's measured size for code outside this hierarchy.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Base for hand-laid-out views whose children always carry MarginLayoutParams: a [FeedItemView]
 * that keeps the margins of MarginLayoutParams it is handed. Subclasses measure their children
 * with the measure helpers and place them with the static layout helpers below, which respect
 * each child's margins and skip null and GONE children.
 */
abstract class MarginViewGroup : FeedItemView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The layout helpers, for subclasses that call them through a name.
     */
    protected val helper: Companion = Companion

    override fun generateLayoutParams(params: LayoutParams): LayoutParams {
        // Margins already present are copied; plain params get zero margins.
        return if (params is MarginLayoutParams) MarginLayoutParams(params as MarginLayoutParams) else MarginLayoutParams(params)
    }

    /** [measureChildUsingMargins], under the name MarginViewGroup's users call. */
    protected fun measureWithMargins(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        // An instance method, so unlike the companion helpers it needs a MarginViewGroup to call
        // it.
        measureChildUsingMargins(child, parentWidthMeasureSpec, parentHeightMeasureSpec)
    }

    /**
     * Sizes of views including their margins, for code that measures views outside a
     * MarginViewGroup. Views without MarginLayoutParams count as having no margins.
     */
    object TextMeasurer {
        /**
         * Reads measuredWidth, so it is meaningful only after the view was measured. For example,
         * margins 8 and 12 around a measured width of 100 give 120, and an unmeasured view gives
         * just 20.
         */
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

        /**
         * Same result as outerWidth; this object has no height counterpart under this naming.
         */
        @JvmStatic
        fun getWidthWithMargins(view: View): Int = outerWidth(view)
    }

    /**
     * Layout and size helpers: [FeedItemView]'s, under the names that MarginViewGroup's users call.
     * Every layout helper returns the space the child took including both margins, or 0 for a null
     * or GONE child, so callers can advance a cursor by the result.
     */
    companion object {
        /**
         * getOuterHeight and getOuterWidth are the only size helpers that call FeedItemView
         * directly; the four aliases below route through them.
         */
        @JvmStatic
        fun getOuterHeight(child: View?): Int = FeedItemView.getOuterHeight(child)

        @JvmStatic
        fun getOuterWidth(child: View?): Int = FeedItemView.getOuterWidth(child)

        /**
         * heightWithMargins and marginHeight both return getOuterHeight, and widthWithMargins and
         * marginWidth both return getOuterWidth.
         */
        @JvmStatic
        fun heightWithMargins(child: View?): Int = getOuterHeight(child)

        @JvmStatic
        fun widthWithMargins(child: View?): Int = getOuterWidth(child)

        @JvmStatic
        fun marginHeight(child: View?): Int = getOuterHeight(child)

        @JvmStatic
        fun marginWidth(child: View?): Int = getOuterWidth(child)

        @JvmStatic
        fun layoutCentered(child: View?, left: Int, top: Int, right: Int, bottom: Int) =
            FeedItemView.layoutCentered(child, left, top, right, bottom)

        /**
         * layoutTop is the target of layoutFromTop, layoutAtTop and layoutWithGravity, which pass
         * the same arguments unchanged.
         */
        @JvmStatic
        fun layoutTop(view: View?, topRoot: Int, startRoot: Int, endRoot: Int, gravity: Int): Int =
            FeedItemView.layoutTop(view, topRoot, startRoot, endRoot, gravity)

        /**
         * layoutBottom backs layoutFromBottom and layoutAtBottom.
         */
        @JvmStatic
        fun layoutBottom(view: View?, bottomRoot: Int, startRoot: Int, endRoot: Int, gravity: Int): Int =
            FeedItemView.layoutBottom(view, bottomRoot, startRoot, endRoot, gravity)

        /**
         * This five-argument layoutLeft backs layoutFromLeft. The six-argument overload with isRtl
         * goes to FeedItemView.layoutStart rather than FeedItemView.layoutLeft.
         */
        @JvmStatic
        fun layoutLeft(view: View?, leftRoot: Int, topRoot: Int, bottomRoot: Int, gravity: Int): Int =
            FeedItemView.layoutLeft(view, leftRoot, topRoot, bottomRoot, gravity)

        /** [layoutStart]: leftRoot is the start edge in reading direction. */
        @JvmStatic
        fun layoutLeft(view: View?, leftRoot: Int, topRoot: Int, bottomRoot: Int, gravity: Int, isRtl: Boolean): Int =
            layoutStart(view, leftRoot, topRoot, bottomRoot, gravity, isRtl)

        fun measureChild(child: View?, customWidthMeasureSpec: Int, customHeightMeasureSpec: Int) =
            FeedItemView.measureChild(child, customWidthMeasureSpec, customHeightMeasureSpec)

        @JvmStatic
        fun measureChildWithSpecs(child: View?, customWidthMeasureSpec: Int, widthUsed: Int, customHeightMeasureSpec: Int, heightUsed: Int) =
            FeedItemView.measureChildWithSpecs(child, customWidthMeasureSpec, widthUsed, customHeightMeasureSpec, heightUsed)

        /**
         * Also reached through layoutFromRight.
         */
        @JvmStatic
        fun layoutRight(view: View?, rightRoot: Int, topRoot: Int, bottomRoot: Int, gravity: Int): Int =
            FeedItemView.layoutRight(view, rightRoot, topRoot, bottomRoot, gravity)

        /**
         * The caller supplies isRtl for layoutStart and layoutEnd; nothing here reads a layout
         * direction.
         */
        @JvmStatic
        fun layoutStart(view: View?, startRoot: Int, topRoot: Int, bottomRoot: Int, gravity: Int, isRtl: Boolean): Int =
            FeedItemView.layoutStart(view, startRoot, topRoot, bottomRoot, gravity, isRtl)

        @JvmStatic
        fun layoutEnd(view: View?, endRoot: Int, topRoot: Int, bottomRoot: Int, gravity: Int, isRtl: Boolean): Int =
            FeedItemView.layoutEnd(view, endRoot, topRoot, bottomRoot, gravity, isRtl)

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

        /**
         * Identical to layoutTop, topRoot included.
         */
        @JvmStatic
        fun layoutWithGravity(view: View?, topRoot: Int, startRoot: Int, endRoot: Int, gravity: Int): Int =
            layoutTop(view, topRoot, startRoot, endRoot, gravity)
    }
}
