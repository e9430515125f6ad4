/*
 * Stacks a wrapped child item view above a horizontal list of the bound item's similar items, and
 * lets that list take the touches that land on it. bind builds the list's adapter and layout
 * manager, and setChildView supplies the view shown above. onMeasure lets the list take its own
 * height and gives the child exactly the height that remains. onLayout places the child, puts the
 * list below it, and saves the list's top-left corner. onInterceptTouchEvent reads that corner to
 * decide which touches the list gets.
 */
package flipboard.gui.section.item

import flipboard.gui.Activatable
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.SimilarStoriesAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import app.ads2.flipboardActivity

/**
 * Shows a child view above a horizontal list of the item's similar items.
 */
class RoundUpItemView(context: Context) : MarginViewGroup(context), ChildViewHolder, Activatable {
    private val recyclerView: RecyclerView by bindView(this, R.id.similar_items_recycler_view)

    var adapter: SimilarStoriesAdapter? = null
    /**
     * Both corner values stay 0 until the first layout, so until then every down or move touch
     * with non-negative coordinates goes to the children.
     */
    private var recyclerLeft: Int = 0
    private var recyclerTop: Int = 0
    lateinit var feedItem: FeedItem
    lateinit var section: Section
    private var childView: ChildViewHolder? = null
    var sectionViewUsageTracker: SectionUsageTracker? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_round_up, this)
    }

    override fun isDismissible(): Boolean = false

    override fun canHandleOffset(offset: Int): Boolean = false

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        feedItem = item
        // A null similarItems gives an empty adapter rather than failing.
        adapter = SimilarStoriesAdapter(context, section, item.similarItems ?: emptyList())
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val space = resources.getDimensionPixelSize(R.dimen.item_space)
        recyclerView.addItemDecoration(SpaceItemDecoration(space))
        recyclerView.adapter = adapter
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A down touch at or right of the list's left edge and at or below its top is not
                // intercepted, so the list gets it and can scroll. Every other action falls
                // through to the superclass.
                if (ev.x >= recyclerLeft && ev.y >= recyclerTop)
                    return false
            }
            MotionEvent.ACTION_MOVE -> {
                if (ev.x >= recyclerLeft && ev.y >= recyclerTop)
                    return false
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun setActive(active: Boolean): Boolean {
        if (active) {
            flipboardActivity.onContentActivated(false, false)
        } else {
            flipboardActivity.onContentDeactivated()
        }
        // Returns the requested state unchanged, whichever branch ran.
        return active
    }

    override fun getView(): RoundUpItemView {
        return this
    }

    override fun getItem(): FeedItem {
        // feedItem is lateinit, so calling this before bind throws.
        return feedItem
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        // The list is measured first because the child's height depends on how much height the
        // list takes.
        measureChildView(recyclerView, widthMeasureSpec, heightMeasureSpec)
        val recyclerOuterHeight = MarginViewGroup.getOuterHeight(recyclerView)
        // For example, with a height of 1000 and a list outer height of 300, the child is measured
        // at exactly 700.
        measureChildView(childView?.getView(), MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - recyclerOuterHeight, MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val start = paddingLeft
        val end = r - l - paddingRight
        // The value returned here is used as the list's top, so the list sits directly below the
        // child.
        val top = MarginViewGroup.layoutTop(childView?.getView(), paddingTop, start, end, Gravity.CENTER)
        MarginViewGroup.layoutTop(recyclerView, top, start, end, Gravity.CENTER)

        // start check ontouch on this area
        recyclerLeft = recyclerView.left
        // The list's edges are taken in this view's own coordinates, as touch events are. For
        // example, with the list's top at 600, touches from y = 600 down go to the list.
        recyclerTop = recyclerView.top
    }

    /**
     * Adds the holder's view as the child shown above the similar items list.
     */
    fun setChildView(childViewHolder: ChildViewHolder) {
        this.childView = childViewHolder
        addView(childViewHolder.getView())
    }

    class SpaceItemDecoration(private val horizontalSpace: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Each item is padded on both sides, so neighbouring items end up twice
            // horizontalSpace apart.
            outRect.left = horizontalSpace
            outRect.right = horizontalSpace
        }
    }

}
