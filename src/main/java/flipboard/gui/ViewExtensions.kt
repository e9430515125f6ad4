package flipboard.gui

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Returns view holders between the two visible positions that the layout manager reports. Any
 * layout manager other than LinearLayoutManager gives an empty list.
 */
fun RecyclerView.currentCompletelyVisibleViewHolders(): List<RecyclerView.ViewHolder> {
    val layoutManager = layoutManager as? LinearLayoutManager
    val adapter = adapter
    if (layoutManager == null || adapter == null || adapter.itemCount <= 0) {
        // The minimum value of adapter.itemCount is 0, so here need to be wary of subscript out of bounds.
        return emptyList()
    }

    // Both ends are clamped into 0..itemCount-1, so negative positions become 0 and the loop never
    // indexes past the adapter.
    val minVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, adapter.itemCount - 1)
    val maxVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, adapter.itemCount - 1)

    return mutableListOf<RecyclerView.ViewHolder>().apply {
        for (position in minVisiblePosition..maxVisiblePosition) {
            findViewHolderForAdapterPosition(position)?.also { add(it) }
        }
    }
}
fun ViewGroup.MarginLayoutParams.setMarginsRelative(start: Int, top: Int, end: Int, bottom: Int) {
    marginStart = start
    topMargin = top
    marginEnd = end
    bottomMargin = bottom
    // Start and end are resolved against the given direction, so in right-to-left layouts start
    // maps to the right margin.
    resolveLayoutDirection(layoutDirection)
}

/**
 * How much of this view's height is on screen now, from 0 to 100; a view that is not shown or not
 * laid out counts as 0.
 */
fun View.getVisibilityPercent(): Int {
    if (!isShown || height <= 0) return 0
    val visible = Rect()
    if (!getLocalVisibleRect(visible)) return 0
    return (visible.height() * 100 / height).coerceIn(0, 100)
}
