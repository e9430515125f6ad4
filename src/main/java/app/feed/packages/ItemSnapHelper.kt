package app.feed.packages

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Lets a scroll of the section list come to rest with a row at the top, but only rows for which
 * [isSnappable] holds (feed content, not dividers or spacers); otherwise the list stops where the
 * fling ends.
 */
class ItemSnapHelper(private val isSnappable: (View) -> Boolean) : LinearSnapHelper() {

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val helper = OrientationHelper.createVerticalHelper(layoutManager)
        return intArrayOf(0, helper.getDecoratedStart(targetView) - helper.startAfterPadding)
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val helper = OrientationHelper.createVerticalHelper(layoutManager)
        val view = (0 until layoutManager.childCount).mapNotNull { layoutManager.getChildAt(it) }
            .minByOrNull { abs(helper.getDecoratedStart(it) - helper.startAfterPadding) } ?: return null
        return if (isSnappable(view)) view else null
    }

    fun attach(recyclerView: RecyclerView) = attachToRecyclerView(recyclerView)
}
