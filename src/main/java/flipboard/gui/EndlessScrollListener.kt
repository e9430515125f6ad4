package flipboard.gui

import Ad.x0
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class EndlessScrollListener(
    private val layoutManager: RecyclerView.LayoutManager,
    private val onLoadMore: () -> Unit
) : RecyclerView.OnScrollListener() {

    // The minimum amount of items to have below your current scroll position before loading more.
    private val visibleThreshold = 5

    // The current offset index of data you have loaded
    private var page = 0

    // The total number of items in the dataset after the last load
    private var previousItemCount = 0

    // True if we are still waiting for the last set of data to load.
    private var loading = false

    // Sets the starting page index
    private var startingPage = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // For staggered grids, maxOrNull picks the largest of the per-span last positions, defaulting to
        // 0 when there is none. Any other layout manager is treated as position 0.
        val lastVisibleItem = if (layoutManager is StaggeredGridLayoutManager) {
            val lastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(null)
            lastVisibleItemPositions.maxOrNull() ?: 0
        } else if (layoutManager is LinearLayoutManager) {
            layoutManager.findLastVisibleItemPosition()
        } else {
            0
        }
        val totalItemCount = layoutManager.itemCount

        // If the total item count dropped below the previous one, assume the list is invalidated
        // and should be reset back to initial state
        if (totalItemCount < previousItemCount) {
            page = startingPage
            previousItemCount = totalItemCount
            // An emptied list waits in the loading state for new items, so onLoadMore is not
            // called again while it is empty.
            if (totalItemCount == 0) {
                loading = true
            }
        }

        // If it's still loading, we check to see if the dataset count has changed, if so we
        // conclude it has finished loading and update the total item count.
        if (loading && totalItemCount > previousItemCount) {
            loading = false
            previousItemCount = totalItemCount
        }

        // If it isn't currently loading, we check to see if we have breached the visibleThreshold
        // and need to reload more data. If we do need to reload some more data, we execute onLoadMore
        // to fetch the data.
        if (!loading && lastVisibleItem + visibleThreshold > totalItemCount) {
            loading = true
            page++
            onLoadMore()
        }
    }

    fun reset() {
        page = startingPage
        previousItemCount = 0
        // Starts out waiting for data, so no load is triggered until the item count grows past
        // zero.
        loading = true
    }
}
