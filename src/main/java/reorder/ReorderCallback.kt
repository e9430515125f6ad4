/*
 * Adapts ItemTouchHelper's callback to a listener for drag reordering only, with swiping turned
 * off. getMovementFlags lets a row be dragged only when the listener allows it, in two or four
 * directions depending on the layout. canDropOver applies the same check to the row being passed
 * over. The start position is captured in onSelectedChanged when a drag begins, then read and
 * cleared in clearView on release, so the listener gets one onItemDropped per drag. onMove
 * forwards each swap to the listener as it happens.
 */
package reorder

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-to-reorder for a list or grid: the [listener] moves its items as a dragged row passes over
 * others, and is told once where the drag ended. Rows move up and down in a list, and in every
 * direction in a grid of more than one column ([layoutManager]). With [longPressDragEnabled] off,
 * a drag starts only through [ItemTouchHelper.startDrag] (for example from a drag handle).
 */
class ReorderCallback(
    private val listener: Listener,
    private val layoutManager: RecyclerView.LayoutManager,
    private val longPressDragEnabled: Boolean
) : ItemTouchHelper.Callback() {

    interface Listener {
        /** Whether this row may be dragged; by default every row may. */
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean = true

        /** The dragged row passes over [hoverOverViewHolder]: the two swap places. */
        fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)

        /** The drag that began at [startDragPosition] ended at [dropPosition]. */
        fun onItemDropped(
            startDragPosition: Int,
            draggedItemViewHolder: RecyclerView.ViewHolder,
            dropPosition: Int,
            dropPositionViewHolder: RecyclerView.ViewHolder
        )

        /** The drag state changed (an [ItemTouchHelper] ACTION_STATE_ value). */
        fun onActionStateChanged(actionState: Int)
    }

    /**
     * Holds a position only while a drag is under way, and NO_POSITION otherwise.
     */
    private var startDragPosition = RecyclerView.NO_POSITION

    override fun isLongPressDragEnabled(): Boolean = longPressDragEnabled

    /**
     * With swiping off, onSwiped is never called, which is why its body is empty.
     */
    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Returning 0 gives no drag or swipe directions, so the row can't be picked up.
        if (!listener.canDrag(viewHolder)) {
            return 0
        }
        // A GridLayoutManager with one span is treated as a list and gets only up and down.
        val isGrid = layoutManager is GridLayoutManager && layoutManager.spanCount > 1
        val dragFlags = if (isGrid) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        // The swipe directions are 0.
        return makeMovementFlags(dragFlags, 0)
    }

    /**
     * A row that can't be dragged can't be dropped over either, so it keeps its place while other
     * rows move around it.
     */
    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
        listener.canDrag(target)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Returning true tells ItemTouchHelper the move was made, so the listener must move the
        // item in its adapter here.
        listener.onItemMove(viewHolder, target)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // Only the start of a drag records a position. On release the state is idle and viewHolder
        // is null.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            startDragPosition = viewHolder.bindingAdapterPosition
        }
        // The listener hears every state change, including the idle state at release.
        listener.onActionStateChanged(actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // The start is read and cleared first, so a later clearView without a new drag start
        // reports nothing.
        val start = startDragPosition
        startDragPosition = RecyclerView.NO_POSITION
        // Example: a row dragged from 2 to 5 has bindingAdapterPosition 5 here, which gives
        // onItemDropped(2, row, 5, …). A row released where it began reports 2 for both, and the
        // listener is still called.
        val dropPosition = viewHolder.bindingAdapterPosition
        // No drop is reported when either position is unknown, for example when the item was
        // removed or the adapter changed during the drag.
        if (start != RecyclerView.NO_POSITION && dropPosition != RecyclerView.NO_POSITION) {
            // The holder is looked up by drop position; when none is found there, the dragged
            // holder is passed instead.
            val dropViewHolder = recyclerView.findViewHolderForAdapterPosition(dropPosition) ?: viewHolder
            listener.onItemDropped(start, viewHolder, dropPosition, dropViewHolder)
        }
    }
}
