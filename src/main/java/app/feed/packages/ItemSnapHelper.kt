package app.feed.packages

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets a scroll of the section list come to rest with a row at the top, but only rows for which
 * [isSnappable] holds (feed content, not dividers or spacers); otherwise the list stops where the
 * fling ends.
 */
class ItemSnapHelper(private val isSnappable: (View) -> Boolean) : LinearSnapHelper() {

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val view = super.findSnapView(layoutManager) ?: return null
        return if (isSnappable(view)) view else null
    }

    fun attach(recyclerView: RecyclerView) = attachToRecyclerView(recyclerView)
}
