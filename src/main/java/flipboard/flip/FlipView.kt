/*
 * Keeps ItemInfo records, sorted by position, for the adapter pages built around the current
 * index, and chains their FlipPage wrappers through parentPage. Every change runs the same way.
 * populate or dataSetChanged builds missing pages and destroys far ones between startUpdate and
 * finishUpdate. Then relink puts every angle at rest and sets the draw order. An end angle of 0
 * lies flat and π is turned over. A drag sets one page's end angle directly, and release hands
 * that page to settle, which animates it to 0 or π and then calls finishFlip to move currentIndex
 * and populate again.
 */
package flipboard.flip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import flipboard.app.flipping.FlipUtil
import pager.FlipPagerAdapter
import viewstate.ViewActivation
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A pager that turns its pages like a board of flaps: each page is wrapped in a [FlipPage] and
 * the page being turned folds about the center line, top to bottom when vertical and right to
 * left when horizontal. Pages come from a [PagerAdapter]; the adapter adds each page view with
 * [addView] or [addPage] and removes it with [removeView]. Optional over-flip pages sit before the
 * first page and after the last one: pulling past either end half-turns the edge page to show
 * them, and their [OverFlipListener] is told how far the pull went.
 */
class FlipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    enum class Orientation { VERTICAL, HORIZONTAL }

    /** Whether the pages rest, follow a finger, or are turned by an animation. */
    enum class FlipState { IDLE, DRAGGING, SETTLING }

    /** The same states as [FlipState], for listeners set with [setOnStateChangedListener]. */
    enum class ScrollState { IDLE, DRAGGING, SETTLING }

    /** Told how far the user pulls past the first or the last page, from 0 to 1. */
    interface OverFlipListener {
        fun onOverFlip(overFlipAmount: Float)
        fun onOverFlipRelease(lastOverFlipAmount: Float)
    }

    /** One page the adapter made: its position, the adapter's key for it and its wrapper. */
    private class ItemInfo(var position: Int, val key: Any, val page: FlipPage)

    /**
     * Only pages within offscreenPageLimit of the current index, or of both ends of a long jump,
     * are held here; the header and footer never are.
     */
    private val items = mutableListOf<ItemInfo>()
    private val flipStateListeners = mutableListOf<(FlipState) -> Unit>()
    private val pageChangedListeners = mutableListOf<(Int, Boolean) -> Unit>()
    private var stateChangedListener: ((ScrollState) -> Unit)? = null
    /**
     * Both adapter notifications lead to the same rebuild.
     */
    private val dataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            dataSetChanged()
        }

        override fun onInvalidated() {
            dataSetChanged()
        }
    }

    private var adapter: PagerAdapter? = null
    private var orientation = Orientation.VERTICAL
    /**
     * With 1, the current page and one page on each side are built, so at most three adapter pages
     * exist at once.
     */
    private var offscreenPageLimit = 1
    private var headerPage: FlipPage? = null
    private var headerListener: OverFlipListener? = null
    private var footerPage: FlipPage? = null
    private var footerListener: OverFlipListener? = null

    /** Set while this view wraps a page of its own, so [addView] does not wrap it again. */
    private var addingOwnPage = false

    /** Set while the adapter instantiates a page, so [addView] knows the view is a page. */
    private var populating = false

    /** The index of the page on top. */
    private var currentIndex = 0

    /**
     * The JvmName keeps this getter from clashing on the JVM with the getCurrentPageIndex function
     * declared below.
     */
    val currentPageIndex: Int
        @JvmName("currentPageIndexValue") get() = currentIndex

    /**
     * Changed only through setFlipState, which also tells the listeners.
     */
    var flipState: FlipState = FlipState.IDLE
        private set

    /** The adapter when it is a [FlipPagerAdapter], which can rebuild every page at once. */
    val flipAdapter: FlipPagerAdapter?
        get() = adapter as? FlipPagerAdapter

    // Touch tracking
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    /**
     * Obtained on a down event and recycled on up, cancel or detach.
     */
    private var velocityTracker: VelocityTracker? = null
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    /** The page whose end angle follows the finger, with the angle it rested at. */
    private var movingPage: FlipPage? = null
    /**
     * 0 when the current page is pulled forward, π when the previous page is pulled back. A page
     * the drag leaves is put back to this angle.
     */
    private var movingRestAngle = 0f
    /**
     * Holds the last pull's amount, from 0 to 1, until release has passed it to the over-flip
     * listener.
     */
    private var overFlipAmount = 0f

    fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
        // Pages built later get the orientation in addOwnPage.
        forEachPage { it.setOrientation(orientation) }
    }

    /** How many pages on each side of the current one are kept built; at least 1. */
    fun setOffscreenPageLimit(limit: Int) {
        // Zero or a negative limit becomes 1, and pages are rebuilt only when the limit really
        // changes.
        val newLimit = max(1, limit)
        if (newLimit != offscreenPageLimit) {
            offscreenPageLimit = newLimit
            populate()
        }
    }

    fun setAdapter(adapter: PagerAdapter?) {
        val old = this.adapter
        if (old != null) {
            old.unregisterDataSetObserver(dataSetObserver)
            // The old adapter destroys its own pages before the new adapter starts at index 0.
            destroyItems()
        }
        this.adapter = adapter
        currentIndex = 0
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver)
            populate()
        }
    }

    fun getAdapter(): PagerAdapter? = adapter

    fun getCurrentPageIndex(): Int = currentIndex

    fun getCurrentIndex(): Int = currentIndex

    /** Jumps to [index] without animation. */
    fun setCurrentPageIndex(index: Int) {
        flipTo(index, false)
    }

    fun setCurrentPage(index: Int, animate: Boolean) {
        flipTo(index, animate)
    }

    fun scrollToPage(index: Int, animate: Boolean) {
        flipTo(index, animate)
    }

    /**
     * Turns to [index] (clamped to the adapter's pages). A turn to a neighbouring page animates
     * that one page; a longer jump turns the current page over the target page and rebuilds the
     * pages around the target when the turn ends.
     */
    fun flipTo(index: Int, animate: Boolean) {
        // Without an adapter, or with no pages, nothing happens.
        val count = adapter?.count ?: return
        if (count == 0) return
        // For example, index 12 with 10 pages turns to page 9.
        val target = index.coerceIn(0, count - 1)
        if (target == currentIndex) return
        cancelMovement()
        // Before layout there is no size to animate over, so the view jumps straight to the
        // target.
        if (!animate || !isLaidOut) {
            currentIndex = target
            populate()
            notifyPageChanged(true)
            return
        }
        val forward = target > currentIndex
        val from = currentIndex
        if (abs(target - from) == 1) {
            // Forward turns the current page from 0 to π. Backward brings the previous page, which
            // lies turned at π, back down to 0.
            val page = if (forward) pageAt(from) else pageAt(target)
            if (page != null) {
                settle(page, if (forward) PI.toFloat() else 0f) { finishFlip(target) }
                return
            }
        }
        // A longer jump: build the target page, lay it directly under (or over) the current one
        // and turn between the two.
        currentIndex = target
        // Builds pages around both indexes. For example, with a limit of 1, from 2 and target 7,
        // it builds 1, 2, 3, 6, 7 and 8.
        populateAround(from, target)
        val current = pageAt(from)
        val next = pageAt(target)
        // If either page could not be built, the view jumps without animation.
        if (current == null || next == null) {
            populate()
            notifyPageChanged(true)
            return
        }
        // Every other page is hidden, so only the two pages of the turn draw.
        forEachPage { if (it !== current && it !== next) hide(it) }
        val moving: FlipPage
        // Forward lays the current page over the target and turns it away. Backward lays the
        // target, already turned at π, over the current page and turns it back to 0.
        if (forward) {
            current.parentPage = next
            current.startAngle = PI.toFloat()
            current.setEndAngle(0f)
            next.parentPage = null
            next.setEndAngle(0f)
            moving = current
        } else {
            next.parentPage = current
            next.startAngle = PI.toFloat()
            next.setEndAngle(PI.toFloat())
            current.parentPage = null
            current.setEndAngle(0f)
            moving = next
        }
        setFlipState(FlipState.SETTLING)
        val animator = moving.animator
        animator.removeAllListeners()
        // currentIndex already points at the target, so the page-changed listeners are told only
        // when this animation ends.
        animator.setFloatValues(moving.endAngle, if (forward) PI.toFloat() else 0f)
        animator.duration = FLIP_DURATION_MS
        animator.addListener(FlipViewAnimationEndListener(animator, this))
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                animator.removeListener(this)
                // Builds the pages around the target when the adapter did not rebuild them.
                populate()
                setFlipState(FlipState.IDLE)
                notifyPageChanged(true)
            }
        })
        animator.start()
    }

    fun addOnFlipStateChangedListener(listener: (FlipState) -> Unit) {
        flipStateListeners.add(listener)
    }

    fun removeOnFlipStateChangedListener(listener: (FlipState) -> Unit) {
        flipStateListeners.remove(listener)
    }

    /**
     * The listener gets the new current index each time it changes, with true for a change of
     * position.
     */
    fun addOnPageChangedListener(listener: (Int, Boolean) -> Unit) {
        pageChangedListeners.add(listener)
    }

    fun setOnStateChangedListener(listener: ((ScrollState) -> Unit)?) {
        stateChangedListener = listener
    }

    /** Shows [view] when the user pulls back past the first page. */
    fun setOverFlipHeader(view: View?, listener: OverFlipListener?) {
        headerPage?.let { removeOwnPage(it) }
        headerPage = view?.let { addOwnPage(it, true) }
        headerListener = listener
        relink()
    }

    /** Shows [view] when the user pulls on past the last page. */
    fun setOverFlipFooter(view: View?, listener: OverFlipListener?) {
        footerPage?.let { removeOwnPage(it) }
        footerPage = view?.let { addOwnPage(it, true) }
        footerListener = listener
        relink()
    }

    fun addHeaderView(view: View?, listener: OverFlipListener?) {
        setOverFlipHeader(view, listener)
    }

    fun addFooterView(view: View?, listener: OverFlipListener?) {
        setOverFlipFooter(view, listener)
    }

    /**
     * Adds an adapter page, wrapped in a [FlipPage]; [showShadow] darkens the page's halves as
     * they turn away.
     */
    fun addPage(view: View, showShadow: Boolean) {
        addOwnPage(view, showShadow)
    }

    /** Views that an adapter adds directly become pages with a shadow. */
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        // A FlipPage, or a wrapper this view is adding itself, goes straight in; any other view is
        // wrapped first.
        if (addingOwnPage || child is FlipPage) {
            super.addView(child, index, params)
        } else {
            addOwnPage(child, true)
        }
    }

    /** Removing a page view removes the [FlipPage] that wraps it. */
    override fun removeView(view: View) {
        // Finds the wrapper whose page is the given view, so an adapter can remove the view it
        // added.
        val wrapper = (0 until childCount).map { getChildAt(it) }
            .firstOrNull { it is FlipPage && it.page === view }
        if (wrapper != null) {
            (wrapper as FlipPage).removeView(view)
            super.removeView(wrapper)
        } else {
            super.removeView(view)
        }
    }

    /**
     * Called by a [FlipPage] whose end angle crosses the middle: the half that is turned towards
     * the viewer changes page, so the page drawn on top changes too.
     */
    fun onFlipHalfway() {
        updateZOrder()
        invalidate()
    }

    /**
     * Drops every page wrapper and every angle, for a rebuild with [FlipPagerAdapter.attachView]
     * after [FlipPagerAdapter.detachView] destroyed the adapter's pages.
     */
    fun resetView() {
        // Stops any turn first, so no animation end runs against pages that are being removed.
        cancelMovement()
        for (info in items) {
            removeOwnPage(info.page)
        }
        items.clear()
        relink()
    }

    /** Has the adapter destroy every page it made here. */
    internal fun destroyItems() {
        val adapter = adapter ?: return
        adapter.startUpdate(this)
        for (info in items.toList()) {
            // Each page is destroyed with the position and key it was built with; a copy is
            // iterated so the list can be cleared afterwards.
            adapter.destroyItem(this, info.position, info.key)
        }
        items.clear()
        adapter.finishUpdate(this)
    }

    /** Builds the pages around the current index that are not built yet. */
    internal fun populate() {
        populateAround(currentIndex, currentIndex)
    }

    private fun populateAround(first: Int, second: Int) {
        val adapter = adapter ?: return
        val count = adapter.count
        // The pages within the limit of either index; a long jump keeps both ends, not the pages
        // between them.
        val wanted = sortedSetOf<Int>()
        for (center in listOf(first, second)) {
            // The range is clamped to the adapter's pages. For example, with 5 pages, a limit of 1
            // and center 0, it wants 0 and 1; with 0 pages the range is empty.
            for (position in max(0, center - offscreenPageLimit)..min(count - 1, center + offscreenPageLimit)) {
                wanted.add(position)
            }
        }
        adapter.startUpdate(this)
        val iterator = items.iterator()
        // Far pages are destroyed before new ones are built.
        while (iterator.hasNext()) {
            val info = iterator.next()
            if (info.position !in wanted) {
                iterator.remove()
                adapter.destroyItem(this, info.position, info.key)
            }
        }
        for (position in wanted) {
            if (items.none { it.position == position }) {
                // The flag is reset in finally, so a throwing adapter does not leave later views
                // unhidden.
                populating = true
                val key = try {
                    adapter.instantiateItem(this, position)
                } finally {
                    populating = false
                }
                // The key need not be the view itself, so the page is matched through
                // isViewFromObject. If no view matches, the position is not recorded and is tried
                // again on the next populate.
                val page = findPageFor(key)
                if (page != null) {
                    items.add(ItemInfo(position, key, page))
                }
            }
        }
        adapter.finishUpdate(this)
        // Sorted so that orderedPages, and its first and last checks, follow page order.
        items.sortBy { it.position }
        relink()
    }

    private fun dataSetChanged() {
        val adapter = adapter ?: return
        val count = adapter.count
        cancelMovement()
        adapter.startUpdate(this)
        var newCurrent = currentIndex
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val info = iterator.next()
            val newPosition = adapter.getItemPosition(info.key)
            // Unchanged pages stay as they are, POSITION_NONE pages are destroyed, and moved pages
            // take their new position. The current index follows its own page, so a current page
            // at 4 that moves to 5 makes 5 current.
            if (newPosition == PagerAdapter.POSITION_UNCHANGED) continue
            if (newPosition == PagerAdapter.POSITION_NONE) {
                iterator.remove()
                adapter.destroyItem(this, info.position, info.key)
            } else {
                if (info.position == currentIndex) newCurrent = newPosition
                info.position = newPosition
            }
        }
        adapter.finishUpdate(this)
        val oldCurrent = currentIndex
        // Clamped to the new count, and 0 when the adapter is empty.
        currentIndex = if (count == 0) 0 else newCurrent.coerceIn(0, count - 1)
        items.sortBy { it.position }
        populate()
        // Listeners are told only when the current index actually changed.
        if (oldCurrent != currentIndex) notifyPageChanged(true)
    }

    private fun findPageFor(key: Any): FlipPage? {
        val adapter = adapter ?: return null
        // Searches from the newest child, and skips the header, the footer and pages already
        // recorded, so every key gets a different wrapper.
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)
            if (child is FlipPage && child !== headerPage && child !== footerPage &&
                items.none { it.page === child } && adapter.isViewFromObject(child.page, key)
            ) {
                return child
            }
        }
        return null
    }

    private fun addOwnPage(view: View, showShadow: Boolean): FlipPage {
        (view.parent as? ViewGroup)?.removeView(view)
        val page = FlipPage(view, showShadow)
        page.setOrientation(orientation)
        addingOwnPage = true
        try {
            // Each wrapper fills this view, so all pages are stacked over the same area.
            super.addView(page, -1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        } finally {
            addingOwnPage = false
        }
        if (!populating) {
            // A page added outside an adapter update stays hidden until it is linked in.
            hide(page)
        }
        return page
    }

    private fun removeOwnPage(page: FlipPage) {
        // Cancelled before removal, so no settle callback runs for a page that is gone.
        page.animator.cancel()
        super.removeView(page)
    }

    /** Makes a page draw nothing: both its halves meet. */
    private fun hide(page: FlipPage) {
        page.parentPage = null
        page.startAngle = 0f
        page.setEndAngle(0f)
        page.flipped = false
    }

    /** The pages in flipping order: the header, the adapter's pages, then the footer. */
    private fun orderedPages(): List<FlipPage> {
        val count = adapter?.count ?: 0
        val pages = mutableListOf<FlipPage>()
        val header = headerPage
        // The header joins the chain only when page 0 is built, that is, when the current index is
        // within the limit of the start; the footer follows the same rule with the last page.
        if (header != null && items.isNotEmpty() && items.first().position == 0) pages.add(header)
        items.mapTo(pages) { it.page }
        val footer = footerPage
        if (footer != null && items.isNotEmpty() && items.last().position == count - 1) pages.add(footer)
        return pages
    }

    /**
     * Chains the pages and puts each at rest: pages before the current one are turned over,
     * the current one lies flat on top, and each page starts where the one before it ends.
     */
    private fun relink() {
        val pages = orderedPages()
        // A header or footer left out of the chain is hidden, so it does not draw at a stale
        // angle.
        headerPage?.takeIf { it !in pages }?.let { hide(it) }
        footerPage?.takeIf { it !in pages }?.let { hide(it) }
        // If the current page is not built, currentOrder is -1 and no page is turned.
        val current = pageAt(currentIndex)
        val currentOrder = pages.indexOf(current)
        // Each page's parent is the next page in order; the last page has none.
        pages.forEachIndexed { i, page ->
            page.parentPage = pages.getOrNull(i + 1)
        }
        // For example, the chain header, p0, p1, p2 with p1 current starts the header at π and
        // turns the header and p0 to π, leaving p1 and p2 flat.
        pages.firstOrNull()?.let {
            it.startAngle = PI.toFloat()
            it.invalidate()
        }
        pages.forEachIndexed { i, page ->
            val turned = currentOrder >= 0 && i < currentOrder
            page.flipped = turned
            page.setEndAngle(if (turned) PI.toFloat() else 0f)
        }
        updateZOrder()
        for (info in items) {
            // Only the current page shows its children and is activated; the pages on either side
            // are built but inactive.
            FlipUtil.setChildrenVisible(info.page, info.position == currentIndex)
            ViewActivation.setActivated(info.page, info.position == currentIndex)
        }
        invalidate()
    }

    /**
     * Of two pages in a turn, the one showing its turning half draws on top: the turning page
     * while it is less than half turned, the page it uncovers afterwards.
     */
    private fun updateZOrder() {
        val pages = orderedPages()
        // At rest every page is at 0 or π, so no page is found and all pages stay lowered.
        val moving = pages.firstOrNull { it.endAngle > 0f && it.endAngle < PI.toFloat() }
        forEachPage { it.setElevated(false) }
        if (moving != null) {
            // For example, at 0.3π the moving page draws on top; at 0.7π the page under it does.
            val top = if (moving.endAngle < PI.toFloat() / 2f) moving else moving.parentPage
            top?.setElevated(true)
        }
        invalidate()
    }

    private fun pageAt(position: Int): FlipPage? = items.firstOrNull { it.position == position }?.page

    private inline fun forEachPage(action: (FlipPage) -> Unit) {
        for (i in 0 until childCount) {
            (getChildAt(i) as? FlipPage)?.let(action)
        }
    }

    private fun setFlipState(state: FlipState) {
        if (flipState == state) return
        flipState = state
        // A copy is iterated, so a listener may add or remove listeners while it is being called.
        for (listener in flipStateListeners.toList()) listener(state)
        // Mapped by ordinal, so FlipState and ScrollState must keep their constants in the same
        // order.
        stateChangedListener?.invoke(ScrollState.values()[state.ordinal])
    }

    private fun notifyPageChanged(changed: Boolean) {
        for (listener in pageChangedListeners.toList()) listener(currentIndex, changed)
    }

    private fun finishFlip(target: Int) {
        // When a page settles back to where it was, the pages are still rebuilt and the state
        // returns to idle, but no page change is reported.
        val changed = target != currentIndex
        currentIndex = target
        populate()
        setFlipState(FlipState.IDLE)
        if (changed) notifyPageChanged(true)
    }

    private fun cancelMovement() {
        // A cancelled settle skips its onEnd, so none of the stopped turns runs finishFlip.
        forEachPage { it.animator.cancel() }
        movingPage = null
        dragging = false
        setFlipState(FlipState.IDLE)
    }

    // Touch handling

    private fun axisPosition(ev: MotionEvent) = if (orientation == Orientation.VERTICAL) ev.y else ev.x

    private fun crossPosition(ev: MotionEvent) = if (orientation == Orientation.VERTICAL) ev.x else ev.y

    /**
     * At least 1, so drag never divides by zero before layout.
     */
    private fun pageLength() = max(1, if (orientation == Orientation.VERTICAL) height else width)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // With no pages, touches are never taken from the children.
        if (adapter == null || (adapter?.count ?: 0) == 0) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
                trackVelocity(ev, true)
                // A tap during an animated turn stops it where it is and lets the user take over.
                if (flipState == FlipState.SETTLING) {
                    return false
                }
            }
            MotionEvent.ACTION_MOVE -> {
                trackVelocity(ev, false)
                val along = abs(axisPosition(ev) - if (orientation == Orientation.VERTICAL) downY else downX)
                val across = abs(crossPosition(ev) - if (orientation == Orientation.VERTICAL) downX else downY)
                // For example, vertical, with a slop of 16, a 20 px move down and 5 px sideways
                // starts a drag, but a mostly sideways move does not.
                if (along > touchSlop && along > across) {
                    startDrag(ev)
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> recycleVelocity()
        }
        // Once a drag has started, the rest of the gesture stays with this view.
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (adapter == null) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                trackVelocity(ev, true)
                // Taking the down event makes this view receive the rest of the gesture.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                trackVelocity(ev, false)
                if (!dragging) {
                    val along = abs(axisPosition(ev) - if (orientation == Orientation.VERTICAL) downY else downX)
                    // No cross-axis check is made here, because this view already owns the
                    // gesture.
                    if (along > touchSlop) startDrag(ev)
                }
                if (dragging) drag(ev)
            }
            MotionEvent.ACTION_UP -> {
                trackVelocity(ev, false)
                if (dragging) release()
                recycleVelocity()
            }
            MotionEvent.ACTION_CANCEL -> {
                if (dragging) release(cancelled = true)
                recycleVelocity()
            }
        }
        return true
    }

    private fun trackVelocity(ev: MotionEvent, reset: Boolean) {
        if (reset) recycleVelocity()
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(ev)
    }

    private fun recycleVelocity() {
        velocityTracker?.recycle()
        velocityTracker = null
    }

    private fun startDrag(ev: MotionEvent) {
        // Stops any turn and puts every page back at rest, so a drag never starts from a
        // half-turned page.
        cancelMovement()
        relink()
        dragging = true
        // Start from the finger's place now, so the page does not jump by the touch slop.
        downX = ev.x
        downY = ev.y
        // Keeps a scrolling parent from taking the gesture midway.
        parent?.requestDisallowInterceptTouchEvent(true)
        setFlipState(FlipState.DRAGGING)
    }

    /**
     * Pulling forward (up, or left) turns the current page; pulling back turns the previous page
     * back down. Past either end the header or footer is half uncovered instead.
     */
    private fun drag(ev: MotionEvent) {
        val start = if (orientation == Orientation.VERTICAL) downY else downX
        // Positive when the finger moves up, or left. For example, with a page length of 1000 and
        // a 250 px move up, the fraction is 0.25 and the current page turns to π/4.
        val fraction = (start - axisPosition(ev)) / pageLength()
        val count = adapter?.count ?: 0
        val pi = PI.toFloat()
        val forward = fraction > 0
        val page: FlipPage?
        val angle: Float
        overFlipAmount = 0f
        if (forward) {
            page = pageAt(currentIndex)
            if (currentIndex < count - 1) {
                angle = fraction * pi
            } else {
                // Over-flip past the last page: the page turns at most halfway, with resistance.
                angle = min(fraction * pi * OVER_FLIP_RESISTANCE, pi / 2f)
                overFlipAmount = if (footerPage != null) angle / (pi / 2f) else 0f
                footerListener?.onOverFlip(overFlipAmount)
            }
        } else {
            if (currentIndex > 0) {
                page = pageAt(currentIndex - 1)
                // For example, a fraction of -0.25 brings the previous page from π down to 0.75π.
                angle = pi + fraction * pi
            } else {
                page = headerPage
                // With no header page, page is null and the drag moves nothing.
                angle = pi - min(-fraction * pi * OVER_FLIP_RESISTANCE, pi / 2f)
                overFlipAmount = if (headerPage != null) (pi - angle) / (pi / 2f) else 0f
                headerListener?.onOverFlip(overFlipAmount)
            }
        }
        val previous = movingPage
        // When the drag reverses across its start, the page that moved before is put back to its
        // rest angle.
        if (previous != null && previous !== page) {
            previous.setEndAngle(movingRestAngle)
        }
        if (page == null) {
            movingPage = null
            return
        }
        if (previous !== page) {
            // The rest angle is recorded once, when a page starts to move.
            movingRestAngle = if (forward) 0f else pi
        }
        movingPage = page
        page.setEndAngle(angle)
        updateZOrder()
    }

    private fun release(cancelled: Boolean = false) {
        dragging = false
        val page = movingPage
        movingPage = null
        val pi = PI.toFloat()
        if (page == null) {
            setFlipState(FlipState.IDLE)
            return
        }
        val tracker = velocityTracker
        // Measured in pixels per second.
        tracker?.computeCurrentVelocity(1000)
        // Positive velocity means a forward fling (towards the top, or the left).
        val raw = if (orientation == Orientation.VERTICAL) tracker?.yVelocity else tracker?.xVelocity
        // The sign is flipped, so a forward fling is positive.
        val velocity = -(raw ?: 0f)
        val count = adapter?.count ?: 0
        when {
            // The header always returns to π, and the index stays the same.
            page === headerPage -> {
                headerListener?.onOverFlipRelease(overFlipAmount)
                settle(page, pi) { finishFlip(currentIndex) }
            }
            // A pull past the last page always springs back flat.
            movingRestAngle == 0f && currentIndex >= count - 1 -> {
                footerListener?.onOverFlipRelease(overFlipAmount)
                settle(page, 0f) { finishFlip(currentIndex) }
            }
            movingRestAngle == 0f -> {
                // The page turns on a fast forward fling, or, unless the fling is fast backward,
                // when it is more than half turned. For example, with no velocity at 0.6π it
                // turns. A cancelled gesture always springs back.
                val turn = !cancelled && (velocity > minFlingVelocity || (velocity > -minFlingVelocity && page.endAngle > pi / 2f))
                if (turn) {
                    val target = currentIndex + 1
                    settle(page, pi) { finishFlip(target) }
                } else {
                    settle(page, 0f) { finishFlip(currentIndex) }
                }
            }
            else -> {
                // This mirrors the forward case: a fast backward fling, or a page less than half
                // turned back up, brings the previous page down.
                val turn = !cancelled && (velocity < -minFlingVelocity || (velocity < minFlingVelocity && page.endAngle < pi / 2f))
                if (turn) {
                    val target = currentIndex - 1
                    settle(page, 0f) { finishFlip(target) }
                } else {
                    settle(page, pi) { finishFlip(currentIndex) }
                }
            }
        }
        // Cleared only after the listener has received the last amount.
        overFlipAmount = 0f
    }

    /** Animates [page]'s end angle to [angle], then runs [onEnd] unless the turn was cancelled. */
    private fun settle(page: FlipPage, angle: Float, onEnd: () -> Unit) {
        setFlipState(FlipState.SETTLING)
        val animator = page.animator
        // Cancelling before removing listeners lets the previous settle's listener see the cancel
        // and skip its onEnd.
        animator.cancel()
        animator.removeAllListeners()
        val distance = abs(angle - page.endAngle) / PI.toFloat()
        animator.setFloatValues(page.endAngle, angle)
        // The duration scales with the distance left, with a floor. For example, half a turn takes
        // 200 ms, and 0.1π would take 40 ms but is raised to 120 ms.
        animator.duration = max(MIN_SETTLE_DURATION_MS, (FLIP_DURATION_MS * distance).toLong())
        animator.addListener(object : AnimatorListenerAdapter() {
            private var cancelled = false

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                // The animator is shared by every turn of this page, so the listener removes
                // itself before a later turn reuses it.
                animator.removeListener(this)
                if (!cancelled) onEnd()
            }
        })
        animator.start()
    }

    override fun onDetachedFromWindow() {
        cancelMovement()
        recycleVelocity()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * A full turn from 0 to π takes 400 ms; shorter distances take a proportional share.
         */
        private const val FLIP_DURATION_MS = 400L
        private const val MIN_SETTLE_DURATION_MS = 120L

        /** A pull past either end turns the edge page at a third of the finger's pace. */
        private const val OVER_FLIP_RESISTANCE = 0.33f
    }
}
