/*
 * Floats views over a RecyclerView's items and keeps each one following its item as the list
 * scrolls; floaters are keyed by the item index that IndexProvider view holders report. A scroll
 * listener lays out every floater again on vertical scrolls, and a child attach listener binds or
 * clears the item view each floater follows. Expanded floaters are clamped under the header offset
 * and pass a collapse value to the floater. A floater's dismiss animates it off and then invokes
 * dismissCallback. Touches on the container go through handleTouchEvent, which shares them between
 * a hit floater and the content view, each in its own coordinates.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import visibility.setVisibleForUser as setVisible
import flipboard.core.R
import kotlin.math.abs
import kotlin.math.roundToInt
import app.math.DisplayUtils
import app.math.RxUtils

/**
 * The container's first child at construction is the content view that receives forwarded touches,
 * and floater views are added to the same container on top of it.
 */
class FloaterLayer(
        containerFrameLayout: FrameLayout,
        recyclerView: RecyclerView) {

    /**
     * State per floater: the adapter position and item view it follows, its resting y, whether it
     * is still expanded, and the last collapse value given to the floater.
     */
    private inner class FloaterInfo(floater: Floater<out View>) {
        private var translationValue = 0f
        val floater: Floater<out View> = floater
        var isVisible = false
            set(visible) {
                field = visible
            }
        /**
         * Top of the followed item view, refreshed by layoutFloater while that view is attached;
         * it keeps its last value after the view detaches.
         */
        var restingY = 0

        /**
         * Stays -1, the value of RecyclerView.NO_POSITION, until the item is attached, and
         * layoutFloater hides the floater while it is -1.
         */
        private var position = -1
        var view: View? = null
        /**
         * Starts true and is set false only by the dismiss listener; after that the floater is not
         * clamped under the header and gets no collapse updates on scroll.
         */
        var isExpanded = true

        // Positions outside the visible range are pushed a screen height away
        fun getTargetY(): Int {
            return when {
                // With items 3 to 7 visible, a floater at position 2 gets minus one screen height,
                // which moves it fully above the screen.
                position < linearLayoutManager.findFirstVisibleItemPosition() -> -DisplayUtils.screenHeight()
                position > linearLayoutManager.findLastVisibleItemPosition() -> DisplayUtils.screenHeight()
                else -> restingY
            }
        }

        fun getPosition(): Int {
            return position
        }

        var translation: Float
            get() = translationValue
            set(t) {
                translationValue = t
            }

        fun setPosition(position: Int) {
            this.position = position
        }
    }

    /**
     * Read lazily so the list may get its layout manager after this is built; the cast throws if
     * it is not a LinearLayoutManager.
     */
    private val linearLayoutManager: LinearLayoutManager by lazy {
        recyclerView.getLayoutManager() as LinearLayoutManager
    }

    private val container: FrameLayout = containerFrameLayout
    private val context: Context = containerFrameLayout.context
    private val contentView: View = containerFrameLayout.getChildAt(0)
    var headerOffset = 0f
    private val elevationShadowHeight: Float = context.resources.getDimension(R.dimen.elevation_shadow_height)
    private val touchSlop = ViewConfiguration.get(context).getScaledTouchSlop()
    /**
     * Reused by hitTest so no Rect is allocated per touch event.
     */
    private val hitRect = Rect()
    private var active = false
    private var touchingFloater = false
    private var touchStartY = 0
    private var touchedFloater: View? = null

    var dismissCallback: () -> Unit = {}

    /**
     * One floater per index, since addFloater replaces an existing one under the same key.
     */
    private val floaters = mutableMapOf<Int, FloaterInfo>()
    private val dismissListener: FloaterPositionListener = object: FloaterPositionListener {
        override fun onFloaterPositionChanged(floaterPosition: Int) {
            // The floater reports its own key, and a key with no floater is ignored.
            val floaterInfo = floaters[floaterPosition]
            if (floaterInfo == null)
                return

            val floater = floaterInfo.floater
            val view = floater.view
            val originalTranslation = floaterInfo.translation
            floaterInfo.isExpanded = false
            view.animate()
                    .setDuration(300L)
                    .translationY((floaterInfo.getTargetY() - view.top).toFloat())
                    .setUpdateListener { valueAnimator ->
                        floaterInfo.translation = originalTranslation * (1 - valueAnimator.animatedFraction)
                        floater.setCollapsePercent(floaterInfo.translation)
                    }
                    .setListener(object: AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            view.elevation = 0f
                            // Hidden only if it ended at least its own height above the header
                            // offset; with height 120 and headerOffset 80, translationY must be
                            // -40 or less.
                            if (view.translationY <= -view.height + headerOffset) {
                                view.setVisible(false)
                                view.visibility = View.INVISIBLE
                            }

                            // Runs after every dismiss animation, whether or not the floater was
                            // hidden.
                            dismissCallback.invoke()
                        }
                    })
                    .start()
        }
    }

    init {
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Horizontal-only scrolls leave the floaters where they are.
                if (dy != 0) {
                    floaters.forEach {
                        layoutFloater(it.value)
                    }
                }
            }
        })

        recyclerView.addOnChildAttachStateChangeListener(object: RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewDetachedFromWindow(view: View) {
                val viewHolder = recyclerView.getChildViewHolder(view)
                if (viewHolder is IndexProvider) {
                    val index = viewHolder.index
                    val floaterInfo = floaters[index]
                    // Clearing the view makes layoutFloater keep the last restingY instead of
                    // reading a recycled view's top.
                    floaterInfo?.view = null
                }
            }

            override fun onChildViewAttachedToWindow(view: View) {
                val viewHolder = recyclerView.getChildViewHolder(view)
                if (viewHolder is IndexProvider) {
                    val index = viewHolder.index
                    floaters[index]?.let {
                        it.view = viewHolder.itemView
                        // The position is refreshed on each attach, so the floater follows the
                        // item's current adapter position.
                        it.setPosition(viewHolder.absoluteAdapterPosition)
                    }
                }
            }
        })
    }

    /**
     * The translation is the gap between the target y and the floater's own layout top, so it
     * lands at the target wherever the view is laid out.
     */
    private fun layoutFloater(floaterInfo: FloaterInfo) {
        val floater = floaterInfo.floater
        val floaterView = floater.view
        val floaterPosition = floaterInfo.getPosition()
        val firstViewAbove = floaterInfo.view
        if (firstViewAbove != null) {
            floaterInfo.restingY = firstViewAbove.getTop()
        }

        // Shown when its item is not below the last visible one and is either on screen or still
        // expanded; an expanded floater whose item has scrolled above the top stays, held by the
        // clamp.
        if (floaterPosition != RecyclerView.NO_POSITION &&
                floaterPosition <= linearLayoutManager.findLastVisibleItemPosition() &&
                (floaterPosition >= linearLayoutManager.findFirstVisibleItemPosition() || floaterInfo.isExpanded)) {

            // Lowest translation an expanded floater may reach, e.g. headerOffset 100 minus
            // collapse distance 60 gives 40.
            val floaterTop = headerOffset - floater.getCollapseDistance()
            val desiredTranslation = (floaterInfo.getTargetY() - floaterView.top).toFloat()
            // With floaterTop 40 and a desired -200, an expanded floater stays at 40, while a
            // collapsed one follows its item off screen.
            val translation = if (floaterInfo.isExpanded) desiredTranslation.coerceAtLeast(floaterTop) else desiredTranslation
            floaterView.translationY = translation

            if (floaterInfo.isExpanded) {
                // The translation, capped at headerOffset, is passed with headerOffset and
                // floaterTop to RxUtils.normalize, and the result becomes the floater's collapse
                // value.
                floaterInfo.translation = RxUtils.normalize(floaterView.translationY.coerceAtMost(headerOffset), headerOffset, floaterTop)
                floater.setCollapsePercent(floaterInfo.translation)
            }

            // The shadow shows only while the floater is pinned exactly at floaterTop.
            floaterView.elevation = if (floaterInfo.isExpanded && floaterView.translationY == floaterTop) elevationShadowHeight else 0f
            // setVisible follows active, while isVisible records the layout result so setActive
            // can restore it later.
            floaterView.setVisible(active)
            floaterInfo.isVisible = true
            floaterView.visibility = View.VISIBLE

        } else {
            floaterView.setVisible(false)
            floaterInfo.isVisible = false
            floaterView.visibility = View.INVISIBLE
        }
    }

    // Forwards touches to a floater under the finger until the gesture turns into a scroll of the content
    fun handleTouchEvent(ev: MotionEvent): Boolean {
        val touchX = ev.x.roundToInt()
        val touchY = ev.y.roundToInt()

        val hitViewIter = floaters.entries.iterator()
        var hitViewEntry: MutableMap.MutableEntry<Int, FloaterInfo>? = null
        while (hitViewIter.hasNext()) {
            val entry = hitViewIter.next()
            // The first floater in map order whose hit rect holds the point wins.
            if (hitTest(entry.value.floater.view, touchX, touchY)) {
                hitViewEntry = entry
                break
            }
        }

        val hitView = hitViewEntry?.value?.floater?.view

        // Returns what the content view returns for the event, except a tap released on its
        // floater, which returns true.
        return when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The down goes to the floater and to the content, so the list can still start a
                // scroll from a finger on a floater.
                touchingFloater = hitView != null
                touchedFloater = hitView
                if (touchingFloater) {
                    touchStartY = touchY
                    hitView?.let { dispatchOffsetTouch(it, ev) }
                }

                dispatchOffsetTouch(contentView, ev)
            }

            MotionEvent.ACTION_MOVE -> {
                if (touchingFloater) {
                    val touchDistance = abs(touchY - touchStartY)
                    // With slop 16, a start at y 300 and the finger now at 318, the distance is
                    // 18, so the floater is cancelled and only the content keeps the gesture.
                    if (touchDistance >= touchSlop) {
                        touchingFloater = false
                        touchedFloater?.let { dispatchCancel(it, ev) }
                    }
                }

                dispatchOffsetTouch(contentView, ev)
            }

            MotionEvent.ACTION_UP -> {
                // A tap belongs to the floater only if the finger lifts inside the floater it went
                // down on; the content then gets a cancel so it does not act on the same tap.
                if (touchingFloater && hitTest(touchedFloater, touchX, touchY)) {
                    touchedFloater?.let { dispatchOffsetTouch(it, ev) }
                    dispatchCancel(contentView, ev)
                    true
                } else {
                    if (touchingFloater) touchedFloater?.let { dispatchCancel(it, ev) }
                    dispatchOffsetTouch(contentView, ev)
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                if (touchingFloater) {
                    touchingFloater = false
                    touchedFloater?.let { dispatchCancel(it, ev) }
                }

                dispatchOffsetTouch(contentView, ev)
            }

            else -> dispatchOffsetTouch(contentView, ev)
        }
    }

    private fun dispatchCancel(view: View, event: MotionEvent) {
        // The action is changed on a copy so the caller's event keeps its own; the copy is
        // recycled after dispatch.
        val cancelEvent = MotionEvent.obtain(event)
        cancelEvent.action = MotionEvent.ACTION_CANCEL
        view.dispatchTouchEvent(cancelEvent)
        cancelEvent.recycle()
    }

    private fun dispatchOffsetTouch(view: View, event: MotionEvent): Boolean {
        // The event is shifted into the view's coordinates and shifted back afterwards, since the
        // same event object goes to more than one view.
        event.offsetLocation(-view.x, -view.y)
        val result = view.dispatchTouchEvent(event)
        event.offsetLocation(view.x, view.y)
        return result
    }

    private fun hitTest(view: View?, touchX: Int, touchY: Int): Boolean {
        // Only visible floaters take touches; the hit rect is in the container's coordinates and
        // includes the view's translation.
        return if (view != null && view.visibility == View.VISIBLE) {
            view.getHitRect(hitRect)
            return hitRect.contains(touchX, touchY)
        } else {
            false
        }
    }

    fun addFloater(floater: Floater<out View>, floaterPosition: Int) {
        // The old floater is removed first, so one key never has two views in the container.
        if (floaters.containsKey(floaterPosition)) {
            removeFloater(floaterPosition)
        }

        val floaterInfo = FloaterInfo(floater)
        floaters[floaterPosition] = floaterInfo
        container.addView(floater.view)
        floater.setOnFloaterDismissListener(dismissListener)
        // A new FloaterInfo has position -1, so this first layout hides the floater until its item
        // is attached.
        layoutFloater(floaterInfo)
    }

    fun removeAllFloaters() {
        // Iterates a copy because removeFloater changes the map.
        floaters.toMap().forEach {
            removeFloater(it.key)
        }
    }

    fun removeFloater(floaterPosition: Int) {
        val floaterInfo = floaters[floaterPosition]
        val floater = floaterInfo?.floater
        if (floater != null) {
            floater.setOnFloaterDismissListener(null)
            val view = floater.view
            view.setVisible(false)
            container.removeView(view)
        }

        // Removing a key with no floater has no effect.
        floaters.remove(floaterPosition)
    }

    fun setActive(active: Boolean) {
        for ((_, value) in floaters) {
            // Only floaters whose last layout showed them are made visible on activation.
            value.floater.view.setVisible(active && value.isVisible)
        }

        this.active = active
    }

    /** The list's header height, under which expanded floaters stay pinned; see [headerOffset]. */
    fun setTopOffset(offset: Float) {
        headerOffset = offset
    }

    /** The container's touches, shared out between the floaters and the list; see [handleTouchEvent]. */
    fun dispatchTouchEvent(ev: MotionEvent): Boolean = handleTouchEvent(ev)

    /** Shows the floaters while the page is active and hides them while it is not. */
    fun onActiveChanged(active: Boolean) {
        setActive(active)
    }

    /** Takes every floater away, for a list that starts over. */
    fun reset() {
        removeAllFloaters()
    }

    /** The floater of the list item at [floaterPosition] is done (its ad left the list): it goes. */
    fun setCollapsePercent(floaterPosition: Int) {
        removeFloater(floaterPosition)
    }
}

/** The floater layer of a page's list, under the name the pages and the ad placement use. */
typealias FloatingViewCoordinator = FloaterLayer
