/*
 * Shows a full-screen popup that dims the screen and places hint content, with a triangle arrow,
 * beside an anchor view. When the anchor is touchable, it also clears a circle over the anchor.
 * show() saves the anchor's long-clickable flag and tooltip, then suppresses them. It then shows
 * the window, calls registerPopover on a FlipboardActivity host and subscribes to AnalyticsSession
 * messages. dismiss() undoes these steps and then calls the dismiss listener. The inner
 * PopoverFrame locates the anchor in onMeasure, and onLayout, dispatchDraw and onTouchEvent reuse
 * that result. Touches are forwarded to the anchor, consumed, or turned into dismissals.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import app.ads2.UiHelper
import app.ads2.getFlipboardActivity
import app.feed.text.UiUtils
import app.rx.bind
import app.math.AnalyticsSession
import app.math.CommonUtils
import app.math.DisplayUtils
import app.math.asObservable
import flipboard.activities.FlipboardActivity
import flipboard.core.R

/**
 * A popover is like a tooltip but bigger, interactive, and positioned so that it
 * points at the view it's describing.
 */
class Popover(
    context: Context,
    private val anchorView: View,
    private val orientation: Orientation,
    private val isAnchorViewTouchable: Boolean = true,
    darkeningPaintColor: Int? = null,
    hintText: String,
    closeText: String? = null,
    useHintStyle: Boolean,
    private val onDismissListener: (()->Unit)? = null,
    private val onAnchorClick: ((PopupWindow)->Unit)? = null,
) : PopupWindow(context), FlipboardActivity.BackPressedListener {

    /**
     * When true, touches on the content are consumed and an ACTION_UP there dismisses. When false,
     * onTouchEvent returns false for touches on the content.
     */
    var interactive: Boolean = false
    private val popoverContentView: View
    private val arrowFillColor: Int
    private val popoverFrame: PopoverFrame

    /**
     * Starts true and is overwritten by show(). If dismiss() runs before any show() with a
     * touchable anchor, it makes the anchor long-clickable.
     */
    private var savedLongClickable: Boolean
    /**
     * Only read and written on API 26 and above, where View.tooltipText exists.
     */
    private var savedTooltipText: CharSequence? = null

    /**
     * Resolves the hint and close strings from resource ids through context.getString and forwards
     * them. A null closeText stays null.
     */
    constructor(
        context: Context,
        anchorView: View,
        orientation: Orientation,
        isAnchorViewTouchable: Boolean = true,
        darkeningPaintColor: Int? = null,
        hintText: Int,
        closeText: Int? = null,
        useHintStyle: Boolean,
        onDismissListener: (()->Unit)? = null,
        onAnchorClick: ((PopupWindow)->Unit)? = null,
    ): this(
        context,
        anchorView,
        orientation,
        isAnchorViewTouchable,
        darkeningPaintColor,
        context.getString(hintText),
        closeText?.let { context.getString(it) },
        useHintStyle,
        onDismissListener,
        onAnchorClick
    )
    /**
     * VERTICAL places the content above or below the anchor. HORIZONTAL places it to the left or
     * right.
     */
    enum class Orientation {
        VERTICAL,
        HORIZONTAL
    }

    /**
     * useHintStyle picks both the content layout and the theme color of the arrow. A darkening
     * color, if given, replaces the frame's default transparent fill.
     */
    init {
        // Set up the content.

        popoverContentView =
            if (useHintStyle) View.inflate(context, R.layout.popover_content_hint, null)
            else View.inflate(context, R.layout.popover_content, null)
        arrowFillColor =
            if (useHintStyle) UiUtils.resolveThemeColor(context, R.attr.surfacePrimaryReverseWithEmphasis)
            else UiUtils.resolveThemeColor(context, R.attr.surfaceSecondary)
        popoverFrame = PopoverFrame(context, popoverContentView, arrowFillColor)
        if (darkeningPaintColor != null) {
            popoverFrame.setFillColor(darkeningPaintColor)
        }

        savedLongClickable = true
        animationStyle = R.style.FLPopover
        // With no window background, the frame's own dispatchDraw supplies all the dimming.
        setBackgroundDrawable(null)

        // The window fills the screen so the frame can dim everything and receive every touch,
        // including those outside the content.
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        contentView = popoverFrame
        // PopoverFrame.onTouchEvent reads isOutsideTouchable to decide whether a touch outside the
        // content dismisses.
        setOutsideTouchable(true)

        val hintTextView = popoverContentView.findViewById<TextView>(R.id.popover_content_hint)
        hintTextView.text = hintText

        // The action view serves as the close button: tapping it dismisses the popover.
        val actionTextView = popoverContentView.findViewById<TextView>(R.id.popover_content_action)!!
        UiUtils.setTextOrHide(actionTextView, closeText)
        actionTextView.setOnClickListener { dismiss() }
    }

    /**
     * Returns whether the popover was showing before the call, and dismisses only in that case, so
     * a second call returns false.
     */
    override fun dismissIfShowing(): Boolean {
        val showing = isShowing
        if (showing) {
            dismiss()
        }
        return showing
    }

    /**
     * Restores the anchor before the window goes away and calls the listener last. The listener
     * runs on every call, so several dismiss paths (action button, touch, Dismissed message) can
     * each invoke it.
     */
    override fun dismiss() {
        UiHelper.checkUiThread("PopoverWindow:dismiss")
        if (isAnchorViewTouchable) {
            // Restore the state of the anchor view
            anchorView.isLongClickable = savedLongClickable
            if (Build.VERSION.SDK_INT >= 26) {
                anchorView.tooltipText = savedTooltipText
            }
        }

        setFocusable(false)

        super.dismiss()
        // The anchor's context is unwrapped before the type check so that a FlipboardActivity host
        // can be matched.
        val context = DisplayUtils.unwrapContext(anchorView.context)
        if (context != null && context is FlipboardActivity) {
            context.unregisterPopover(this)
        }

        onDismissListener?.invoke()
    }

    /**
     * Returns without showing if the hosting Activity is finishing. Otherwise it saves the anchor
     * state first, so dismiss() can restore it.
     */
    fun show() {
        val context = DisplayUtils.unwrapContext(anchorView.context)
        if (context is Activity) {
            if (context.isFinishing) {
                return
            }
        }

        UiHelper.checkUiThread("PopoverWindow:show")
        if (isAnchorViewTouchable) {
            // Always set the anchor view to not long-clickable and hide its tooltip.
            savedLongClickable = anchorView.isLongClickable
            anchorView.isLongClickable = false
            if (Build.VERSION.SDK_INT >= 26) {
                savedTooltipText = anchorView.tooltipText
                anchorView.tooltipText = null
            }
        }

        // NO_GRAVITY at 0,0 places the full-screen window at the origin of the anchor's window.
        // The frame then does all the positioning.
        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)
        setFocusable(true)

        if (context is FlipboardActivity) {
            context.registerPopover(this)
        }

        // The subscription is tied to popoverFrame through bind. A Dismissed message closes the
        // popover unless the frame's activity is already finishing.
        AnalyticsSession.Sharing.messages()
            .asObservable()
            .bind(popoverFrame)
            .doOnNext { message: AnalyticsSession.Message ->
                if (message is AnalyticsSession.Message.Dismissed && !popoverFrame.getFlipboardActivity().isFinishing) {
                    dismiss()
                }
            }
            .subscribe()
    }

    /**
     * The popover frame covers the whole screen and draws the darkening paint layer, including a
     * transparent circle over the popover's target anchor when the anchor is touchable. It also
     * positions its content view to draw appropriately with respect to the anchor view.
     */
    private inner class PopoverFrame(context: Context, private val contentView: View, arrowFillColor: Int) : FrameLayout(
        context
    ) {
        private val arrow = TriangleView(context)
        /**
         * The anchor's bounds in frame coordinates, set in onMeasure. onLayout, dispatchDraw and
         * onTouchEvent all read it, so measuring must come first.
         */
        private val anchorRect: Rect = Rect()
        private val anchorLocation = IntArray(2)
        /**
         * Chosen in onMeasure and read by onLayout. True means the content sits above the anchor
         * and the arrow points down.
         */
        private var arrowAbove = false
        /**
         * The horizontal counterpart of arrowAbove. True means the content sits left of the anchor
         * and the arrow points right.
         */
        private var arrowOnRight = false
        /**
         * Marks a gesture that began on the anchor. Later MOVE and UP events are forwarded only
         * while it is set.
         */
        private var tapInside = false
        private var fillColor = UiUtils.getColorRes(context, android.R.color.transparent)

        private val fillPaint: Paint
        private val clearPaint: Paint

        /**
         * Updates the paint and the stored color together. The outer init calls it after
         * construction, which replaces the transparent default.
         */
        fun setFillColor(color: Int) {
            fillPaint.color = color
            fillColor = color
        }

        init {

            fillPaint = Paint().apply {
                style = Paint.Style.FILL
                color = fillColor
            }

            // CLEAR erases pixels to transparent, which punches a hole in the dimmed layer.
            // Anti-aliasing smooths the circle's edge.
            clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }

            addView(contentView, LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            arrow.setFillColor(arrowFillColor)
            arrow.setTriangleSize(
                context.resources.getDimensionPixelSize(R.dimen.popover_arrow_base),
                context.resources.getDimensionPixelSize(R.dimen.popover_arrow_height)
            )
            addView(arrow)
        }

        /**
         * Draws the dim layer, then clears the circle, then draws the children, so the arrow and
         * content are never erased. Example: anchor bounds (20,200)-(120,240) give center (70,220)
         * and radius 50, so the circle extends past the anchor's top and bottom.
         */
        override fun dispatchDraw(canvas: Canvas) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fillPaint)
            if (isAnchorViewTouchable) {
                val cx = anchorRect.exactCenterX()
                val cy = anchorRect.exactCenterY()
                canvas.drawCircle(cx, cy, anchorRect.width() / 2.0f, clearPaint)
            }
            super.dispatchDraw(canvas)
        }

        /**
         * Centers the arrow on the anchor along the cross axis and places it against the chosen
         * side. The content sits just past the arrow. The content's cross-axis position is passed
         * through clampInt, but the arrow's is not.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            // Position the triangle and content appropriately.
            var arrowLeft: Int
            var arrowTop: Int
            var contentLeft: Int
            var contentTop: Int
            if (orientation == Orientation.VERTICAL) {
                // Example: anchor left 900, anchor width 100, arrow width 40 gives arrowLeft = 900
                // + (100 - 40) / 2 = 930.
                arrowLeft = anchorRect.left + (anchorView.measuredWidth - arrow.measuredWidth) / 2
                arrowTop =
                    if (arrowAbove) anchorRect.top - arrow.measuredHeight else anchorRect.bottom
                // Example: anchor left 900, anchor width 100, content width 600 gives 900 + (100 -
                // 600) / 2 = 650 before clampInt, with bounds 0 and frame width minus content
                // width.
                contentLeft = anchorRect.left + (anchorView.measuredWidth - contentView.measuredWidth) / 2
                contentLeft = CommonUtils.clampInt(
                    contentLeft,
                    0,
                    right - left - contentView.measuredWidth
                )
                contentTop =
                    if (arrowAbove) anchorRect.top - contentView.measuredHeight - arrow.measuredHeight else anchorRect.bottom + arrow.measuredHeight
            } else {
                // HORIZONTAL
                arrowLeft =
                    if (arrowOnRight) anchorRect.left - arrow.measuredWidth else anchorRect.right
                // Centers the arrow vertically on the anchor, in the same way as the vertical case
                // centers it horizontally.
                arrowTop = anchorRect.top + (anchorView.measuredHeight - arrow.measuredHeight) / 2
                contentLeft =
                    if (arrowOnRight) anchorRect.left - contentView.measuredWidth - arrow.measuredWidth else anchorRect.right + arrow.measuredWidth
                contentTop = anchorRect.top + (anchorView.measuredHeight - contentView.measuredHeight) / 2
                contentTop = CommonUtils.clampInt(
                    contentTop,
                    0,
                    bottom - top - contentView.measuredHeight
                )
            }
            arrow.layout(
                arrowLeft,
                arrowTop,
                arrowLeft + arrow.measuredWidth,
                arrowTop + arrow.measuredHeight
            )
            contentView.layout(
                contentLeft,
                contentTop,
                contentLeft + contentView.measuredWidth,
                contentTop + contentView.measuredHeight
            )
        }

        /**
         * The arrow is measured first so its size can be subtracted from the space left for the
         * content. The anchor's location relative to this frame then fills anchorRect.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Measure the starting location of the anchor view.
            arrow.measure(widthMeasureSpec, heightMeasureSpec)
            DisplayUtils.getLocationRelativeTo(anchorView, this, anchorLocation)
            anchorRect[anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchorView.width] =
                anchorLocation[1] + anchorView.height
            val targetWidth = MeasureSpec.getSize(widthMeasureSpec)
            val targetHeight = MeasureSpec.getSize(heightMeasureSpec)
            var contentWidth: Int
            var contentHeight: Int
            if (orientation == Orientation.VERTICAL) {
                // The content goes on the side with more room. Example: frame height 2000, anchor
                // top 1500, anchor height 100 gives center 1550 >= 1000, so the content goes
                // above, with height limited to 1500 minus the arrow height minus the status bar
                // height.
                arrowAbove = anchorRect.top + anchorView.height / 2 >= targetHeight / 2
                if (arrowAbove) {
                    contentHeight =
                        anchorRect.top - arrow.measuredHeight - DisplayUtils.getStatusBarHeight(
                            context
                        )
                    arrow.setPointDirection(TriangleView.Direction.DOWN)
                } else {
                    // Below the anchor, the space is everything under the anchor's bottom minus
                    // the arrow height.
                    contentHeight = targetHeight - anchorRect.bottom - arrow.measuredHeight
                    arrow.setPointDirection(TriangleView.Direction.UP)
                }
                // Width is capped by the popover_max_width dimension and the frame width.
                contentWidth = Math.min(
                    targetWidth,
                    resources.getDimensionPixelSize(R.dimen.popover_max_width)
                )
            } else {
                // Uses the same rule horizontally: an anchor whose center is at or right of the
                // midline gets the content on its left.
                arrowOnRight = anchorRect.left + anchorView.width / 2 >= targetWidth / 2
                if (arrowOnRight) {
                    contentWidth = anchorRect.left - arrow.measuredWidth
                    arrow.setPointDirection(TriangleView.Direction.RIGHT)
                } else {
                    contentWidth = targetWidth - anchorRect.right - arrow.measuredWidth
                    arrow.setPointDirection(TriangleView.Direction.LEFT)
                }
                // Height here is capped by the frame height minus the status bar height, and by
                // the popover_max_width dimension.
                contentHeight = Math.min(
                    targetHeight - DisplayUtils.getStatusBarHeight(context),
                    resources.getDimensionPixelSize(R.dimen.popover_max_width)
                )
            }
            // AT_MOST lets the content wrap smaller than the available space. The frame itself
            // always takes the full size given by the spec.
            contentView.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST)
            )
            setMeasuredDimension(targetWidth, targetHeight)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Tests the event against anchorRect as computed in onMeasure.
            val overAnchor = DisplayUtils.isEventInRect(event, anchorRect)

            // If we're supposed to forward events, forward up/down/move events to the anchor view.
            if (isAnchorViewTouchable) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (overAnchor) {
                            tapInside = true
                            // Forwards a copy, which is recycled afterwards. The MOVE branch
                            // changes its copy's action, so the original event is never altered.
                            val eventCopy = MotionEvent.obtain(event)
                            anchorView.onTouchEvent(eventCopy)
                            eventCopy.recycle()
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (tapInside && !overAnchor) {
                            tapInside = false
                            val eventCopy = MotionEvent.obtain(event)
                            // Sending CANCEL when the finger leaves the anchor ends the anchor's
                            // gesture, so the later UP is not forwarded.
                            eventCopy.action = MotionEvent.ACTION_CANCEL
                            anchorView.onTouchEvent(eventCopy)
                            eventCopy.recycle()
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (tapInside) {
                            tapInside = false
                            val eventCopy = MotionEvent.obtain(event)
                            anchorView.onTouchEvent(eventCopy)
                            eventCopy.recycle()
                        }
                    }
                }
            }

            // If the anchor view is touchable and the touch event happened
            // inside it, forward appropriate click events on to the provided
            // clickListener.
            if (isAnchorViewTouchable && overAnchor) {
                // Dismisses first, so the anchor state is restored before onAnchorClick receives
                // this popover. Every other action over the anchor is simply consumed.
                if (event.action == MotionEvent.ACTION_UP) {
                    dismiss()
                    onAnchorClick?.invoke(this@Popover)
                }
                return true
            }

            // If the touch event occurred inside the content view of the pop-up, consume
            // it, unless the pop-up is not interactive.
            if (DisplayUtils.isEventInView(event, contentView)) {
                if (interactive) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        dismiss()
                    }
                    return true
                }
            } else if (isOutsideTouchable) {
                // Touches outside of the content view should dismiss the popover.
                dismiss()
                return true
            }
            return false
        }
    }
}
