/*
 * Wraps a RecyclerView in a SwipeRefreshLayout and tracks which item view holders are on screen.
 * It flags each holder's item view as visible or not for the user, and reports how much of a
 * VisibilityAware holder shows to a listener. attachListeners must run after the RecyclerView has
 * its layout manager and adapter. It hooks adapter changes, global layouts, vertical scrolls and
 * child detaches, and each of these leads to updateVisibleViews. setActive gates that flow: items
 * are only marked visible while active, and turning inactive marks every item in the visible range
 * hidden. Touch events go to the FloatingViewCoordinator, which also gets the XML top offset and
 * every active change.
 */
package flipboard.gui

import flipboard.gui.Activatable as ActivatableView
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.core.R
import app.ads2.UiHelper as ThreadUtils
import visibility.setVisibleForUser

/**
 * Composite View that uses a [SwipeRefreshLayout] to wrap a [RecyclerView].
 *
 * Uses XML attributes to set values:
 *
 *     >ActivePageRecyclerViewWrapper xmlns:app="http://schemas.android.com/apk/res-auto"
 *     ...
 *     app:someAttribute="someAttributeValue"/ >
 *
 * Known Attributes:
 * - app:floatingViewTopOffset = top offset of a floating view
 */
class ActivePageRecyclerViewWrapper : FrameLayout, ActivatableView {

    /**
     * VisibilityAware Interface describes a [RecyclerView.ViewHolder] that tells whether it is visible to the user.
     *
     * Only such view holders report their visible percent to [onHeaderViewVisibilityChange].
     */
    interface VisibilityAware {
        /**
         * Defaults to true, so a holder that implements the interface without overriding this
         * reports its percent whenever the percent changes.
         */
        fun isVisibleForUser(): Boolean = true
    }
    /**
     * Created and added first, so it is this FrameLayout's direct child and the RecyclerView below
     * can be nested inside it.
     */
    val swipeRefreshLayout = SwipeRefreshLayout(context).also {
        addView(it)
    }

    /**
     * Underlying RecyclerView
     */
    val recyclerView =
        RecyclerView(context).apply {
            id = R.id.activepage_wrapper_recyclerview_id
            swipeRefreshLayout.addView(this)
        }
    /**
     * Lazy, so the cast runs on first use, after a layout manager has been set. A null layout
     * manager, or one that is not a LinearLayoutManager, makes the cast throw.
     */
    private val layoutManager: LinearLayoutManager by lazy { recyclerView.layoutManager as LinearLayoutManager }

    /**
     * Holders whose item view is currently flagged visible. It keeps setVisibleForUser from being
     * called again for a state the view already has.
     */
    private val visibleViewHolders = mutableSetOf<RecyclerView.ViewHolder>()

    /**
     * Adapter positions of the first and last visible items, recomputed on every read. Either one
     * is -1 when nothing is visible.
     */
    private val visibleViewsRange: Pair<Int, Int>
        get() {
            return Pair(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition())
        }

    /**
     * Offset for the [FloatingViewCoordinator]'s floating view.
     */
    private var floatingViewTopOffset: Float = 0f

    /**
     * [ActivePageRecyclerViewWrapper] uses this [FloatingViewCoordinator] instance
     * to keep track of its floating view.
     */
    val floatingViewCoordinator: FloatingViewCoordinator = FloatingViewCoordinator(this, recyclerView)

    /**
     * If active page is active then this should be set to true
     */
    private var active: Boolean = false

    /**
     * One value shared by all VisibilityAware holders, so the listener fires only when a percent
     * differs from the last one reported by any holder. It starts at 0, so a first report of 0 is
     * dropped.
     */
    private var lastVisiblePercent = 0

    var onHeaderViewVisibilityChange: ((visiblePercent: Int) -> Unit)? = null

    /**
     * Gives the Java setter its own name, because the property's generated setter already has the
     * JVM signature setOnHeaderViewVisibilityChange with the same parameter.
     */
    @JvmName("setHeaderVisibilityListener")
    fun setOnHeaderViewVisibilityChange(listener: ((visiblePercent: Int) -> Unit)?) {
        onHeaderViewVisibilityChange = listener
    }

    /** Same as [attachListeners], once the list has its layout manager and adapter. */
    fun initialize() = attachListeners()

    constructor(context: Context) : super(context)

    /**
     * Property initializers have run by the time this body runs, so the XML offset reaches a
     * coordinator that already exists.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(attrs)
    }

    /**
     * Acts only on a holder that is in the set, so calling it again for a hidden holder changes
     * nothing.
     */
    private fun notifyViewInvisible(viewHolder: RecyclerView.ViewHolder) {
        ThreadUtils.checkUiThread("ActivePageRecyclerViewWrapper:notifyViewInvisible")
        if (visibleViewHolders.contains(viewHolder)) {
            viewHolder.itemView.setVisibleForUser(false)
            visibleViewHolders.remove(viewHolder)
        }
    }

    /**
     * Other holder types never report. Example: a header last reported at 100 that is now 40%
     * visible calls the listener with 40, and a second 40 is ignored.
     */
    private fun updateViewVisiblePercent(viewHolder: RecyclerView.ViewHolder, visiblePercent: Int) {
        if (viewHolder is VisibilityAware) {
            if (viewHolder.isVisibleForUser() && lastVisiblePercent != visiblePercent) {
                lastVisiblePercent = visiblePercent
                onHeaderViewVisibilityChange?.invoke(visiblePercent)
            }
        }
    }

    /**
     * Updates the set of visible [RecyclerView.ViewHolder]s
     * Should be called when
     *
     * - the `RecyclerView` is laid out
     * - the `RecyclerView` is scrolled up or down
     * - the `RecyclerView` items are updated and/or removed so the visible range changes
     * - the active state changes
     */
    private fun updateVisibleViews(visible: Boolean) {
        // Uses the view's locally visible rect. If the top or bottom edge falls inside the view,
        // the percent is visible height times 100 over full height, with integer division: a 100
        // px view showing 30..100 gives 70. A rect spanning 0..height gives 100, and anything else
        // gives 0.
        fun View.getVisibilityPercent(): Int {
            val rect = Rect()
            getLocalVisibleRect(rect)
            val coverTop = rect.top > 0 && rect.top < height
            val coverBottom = rect.bottom in 1..(height - 1)
            val fullyVisible = rect.top == 0 && rect.bottom == height
            return when {
                coverTop || coverBottom -> 100 * rect.height() / height
                fullyVisible -> 100
                else -> 0
            }
        }

        val visibleRange = visibleViewsRange
        val firstVisiblePositionIndex = visibleRange.first
        val lastVisiblePositionIndex = visibleRange.second

        // Stops when nothing is visible (-1) or the range is inverted.
        if (firstVisiblePositionIndex == -1 || lastVisiblePositionIndex == -1 || firstVisiblePositionIndex > lastVisiblePositionIndex) {
            return
        } else {
            (firstVisiblePositionIndex..(lastVisiblePositionIndex)).forEach { positionIndex ->
                layoutManager.findViewByPosition(positionIndex)?.let { view ->
                    val viewHolder = recyclerView.getChildViewHolder(view)
                    // visible=false hides every item in the range whatever the active flag is;
                    // visible=true does nothing while inactive.
                    if (!visible) {
                        notifyViewInvisible(viewHolder)
                        updateViewVisiblePercent(viewHolder, 0)
                    } else if (active) {
                        val visiblePercent = view.getVisibilityPercent()
                        // A view inside the layout manager's range that measures 0% is treated the
                        // same as a hidden one.
                        if (visiblePercent > 0) {
                            notifyViewVisible(viewHolder)
                            updateViewVisiblePercent(viewHolder, visiblePercent)
                        } else {
                            notifyViewInvisible(viewHolder)
                            updateViewVisiblePercent(viewHolder, 0)
                        }
                    }
                }
            }
        }
    }


    /**
     * Adds the holder and flags its item view only once; a holder already in the set is skipped.
     */
    private fun notifyViewVisible(viewHolder: RecyclerView.ViewHolder) {
        ThreadUtils.checkUiThread("ActivePageRecyclerViewWrapper:notifyViewVisible")
        if (!visibleViewHolders.contains(viewHolder)) {
            viewHolder.itemView.setVisibleForUser(true)
            visibleViewHolders.add(viewHolder)
        }

    }

    /**
     * Reads the offset as a pixel dimension, keeping 0 when the attribute is absent, then hands it
     * to the coordinator and recycles the typed array.
     */
    private fun readAttributes(attrs: AttributeSet) {
        context.obtainStyledAttributes(
            attrs,
            R.styleable.ActivePageRecyclerViewWrapper,
            0,
            0
        ).apply {
            floatingViewTopOffset = getDimension(
                R.styleable.ActivePageRecyclerViewWrapper_floatingViewTopOffset,
                floatingViewTopOffset
            )
            floatingViewCoordinator.setTopOffset(floatingViewTopOffset)
            recycle()
        }
    }

    /**
     * super is not called here, so the coordinator's return value alone is the handled result of
     * every touch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return floatingViewCoordinator.dispatchTouchEvent(ev)
    }

    /**
     * Stores the flag before updateVisibleViews, which reads it. Activating measures and marks the
     * visible items; deactivating marks them all hidden. Returns the new value.
     */
    override fun setActive(active: Boolean): Boolean {
        this.active = active

        updateVisibleViews(active)

        floatingViewCoordinator.onActiveChanged(active)
        return active
    }

    /**
     * Attaches listeners to the [RecyclerView].
     */
    fun attachListeners() {
        // Both must be set because the lazy layoutManager cast and the observer registration below
        // use them. Each call registers another full set of listeners.
        if (recyclerView.layoutManager == null || recyclerView.adapter == null) {
            throw IllegalStateException("Calling init() before setting RecyclerView's Layout Manager and Adapter")
        }

        recyclerView.apply {
            // Any data change that may touch visible rows marks them hidden. The next global
            // layout or scroll then recomputes them with true.
            adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    // Hide visible items and update their state when the adapter data changes.
                    updateVisibleViews(false)
                }

                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                    // A change starting before the last visible position may alter or shift
                    // visible rows, while later ones are ignored. Example: with the last visible
                    // row at 8, a change at 10 is skipped.
                    if (positionStart < visibleViewsRange.second) {
                        updateVisibleViews(false)
                    }
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    if (positionStart < visibleViewsRange.second) {
                        updateVisibleViews(false)
                    }
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    if (positionStart < visibleViewsRange.second) {
                        updateVisibleViews(false)
                    }
                }
            })
            // Runs on every global layout pass of the view tree, so percentages are recomputed
            // after data changes and resizes.
            viewTreeObserver.addOnGlobalLayoutListener { updateVisibleViews(true) }
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Horizontal-only scrolls do not trigger a recompute.
                    if (dy != 0) updateVisibleViews(true)
                }
            })
            addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {

                // A holder leaving the window is marked hidden and reports 0, so the set drops it.
                override fun onChildViewDetachedFromWindow(view: View) {
                    val viewHolder = recyclerView.getChildViewHolder(view)
                    notifyViewInvisible(viewHolder)
                    updateViewVisiblePercent(viewHolder, 0)
                }

                override fun onChildViewAttachedToWindow(view: View) {
                }
            })
        }
    }
}
