/*
 * RecyclerView decoration that pushes the first rows down by a fixed top offset and leaves every
 * other side and row alone.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves [headerHeight] pixels free above the first [headerItemCount] rows of a list, so that a
 * header drawn over the list does not cover them at the start.
 */
class HeaderSpaceDecoration(
    private val headerItemCount: Int,
    private val headerHeight: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Views with no adapter position, such as ones being removed, get no offset. For example,
        // with 2 header items and 120 px, rows 0 and 1 start 120 px lower and row 2 is untouched.
        if (position != RecyclerView.NO_POSITION && position < headerItemCount) {
            outRect.top = headerHeight
        }
    }
}
