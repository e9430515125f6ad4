/*
 * Adds horizontal gaps between RecyclerView items, with a separate space before the first item and
 * after the last.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(
    horizontalSpace: Int,
    private val edgeSpace: Int = horizontalSpace
) : RecyclerView.ItemDecoration() {

    /**
     * Neighbouring items each add half. With a spacing of 9, each side gets 4, so the gap is 8.
     */
    private val halfSpacing = horizontalSpace / 2

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        (parent.adapter ?: return).run {
            val position = parent.getChildAdapterPosition(view)
            // With a single item, the 0 branch wins, so it gets edgeSpace on the left and only
            // halfSpacing on the right.
            when (position) {
                0 -> outRect.set(edgeSpace, 0, halfSpacing, 0)
                itemCount - 1 -> outRect.set(halfSpacing, 0, edgeSpace, 0)
                else -> outRect.set(halfSpacing, 0, halfSpacing, 0)
            }
        }
    }
}
