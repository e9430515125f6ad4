/*
 * Shows either a text view for the empty state or a recycler view wrapper, both inflated from a
 * single layout.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.core.R

class EmptyStateListLayout(context: Context) : FrameLayout(context) {

    private val emptyStateView: TextView
    private val recyclerViewWrapper: ActivePageRecyclerViewWrapper

    init {
         View.inflate(context, R.layout.list_with_empty_state, this)
         emptyStateView = findViewById(R.id.empty_list_state_empty_state_view)
         recyclerViewWrapper = findViewById(R.id.empty_list_state_recycler_view)
    }

    fun getActivePageRecyclerViewWrapper(): ActivePageRecyclerViewWrapper {
        return recyclerViewWrapper
    }

    /**
     * The two views are always given opposite visibilities, so exactly one of them is shown.
     */
    fun setEmptyState(isEmpty: Boolean) {
        emptyStateView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        recyclerViewWrapper.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }
}
