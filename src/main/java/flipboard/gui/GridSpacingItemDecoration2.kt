/*
 * Spreads horizontal gaps across grid columns and adds a top gap for items below the first row,
 * swapping the side offsets in right-to-left layouts.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.math.DisplayUtils

class GridSpacingItemDecoration2(context: Context,
                                 private val spanCount: Int,
                                 private val horizontalSpacingPx: Int = DisplayUtils.dpToPx(context, 2f),
                                 private val verticalSpacingPx: Int = DisplayUtils.dpToPx(context, 2f)) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val adapterPosition = position

        val layoutManager = parent.layoutManager
        // Any layout manager other than GridLayoutManager leaves the offsets at zero.
        if (layoutManager is GridLayoutManager) {

            val spanIndex = layoutManager.spanSizeLookup.getSpanIndex(position, spanCount)
            val spanSize = layoutManager.spanSizeLookup.getSpanSize(position)
            val currentPosition = spanIndex % spanCount
            val currentEnd = (spanSize + spanIndex - 1) % spanCount

            // Each column gives up a share of the spacing. With 3 spans, 6 px spacing and an item
            // at span index 1 of size 1, left = 6*1/3 = 2 and right = 6 - 6*2/3 = 2.
            val left = horizontalSpacingPx * currentPosition / spanCount
            val right = horizontalSpacingPx - horizontalSpacingPx * (currentEnd + 1) / spanCount

            // Add space on top if it's not the first row
            if (adapterPosition > spanIndex) {
                outRect.top = verticalSpacingPx
            }

            if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                outRect.left = right
                outRect.right = left
            } else {
                outRect.left = left
                outRect.right = right
            }
        }
    }

    companion object
}
