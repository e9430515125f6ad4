/*
 * Snaps a horizontally scrolling RecyclerView so the chosen item's start edge lines up with the
 * list's padded start. findSnapView picks the item through findCenterView, then
 * calculateDistanceToFinalSnap returns the scroll needed to align it. Both measure through one
 * horizontal OrientationHelper that is built on first use and then reused. A LinearLayoutManager
 * that cannot scroll horizontally makes both methods throw, and other manager types get
 * LinearSnapHelper's own snap view.
 */
package app.ads2

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper

class CenterSnapHelper : LinearSnapHelper() {

    private lateinit var orientationHelper: OrientationHelper

    /**
     * Returns the scroll as [x, y] with only x set. Example: a target starting at 120 px with 16
     * px start padding yields [104, 0].
     */
    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray? {
        val out = IntArray(2)

        for (i in out.indices) {
            out[i] = 0
        }

        // We only support horizontal LinearLayoutManager.
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(targetView, getVerticalHelper(layoutManager))
        } else {
            throw IllegalStateException("Vertical linear layout managers are not supported")
        }

        return out
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
        return if (layoutManager is LinearLayoutManager) {
            if (layoutManager.canScrollHorizontally()) {
                findCenterView(layoutManager, getVerticalHelper(layoutManager))
            } else {
                throw IllegalStateException("Vertical linear layout managers are not supported")
            }
        } else {
            super.findSnapView(layoutManager)
        }
    }

    private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        if (!::orientationHelper.isInitialized) {
            orientationHelper = OrientationHelper.createHorizontalHelper(layoutManager)
        }

        return orientationHelper
    }

    /**
     * Negative when the view is partly scrolled off the left, e.g. start -40 with padding 0 gives
     * -40.
     */
    private fun distanceToStart(targetView: View, helper: OrientationHelper): Int {
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding()
    }

    /**
     * Returning null means no snap, which happens when nothing is visible or the last adapter item
     * is fully on screen, so the list can rest at its end.
     */
    private fun findCenterView(layoutManager: RecyclerView.LayoutManager, helper: OrientationHelper): View? {
        if (layoutManager is LinearLayoutManager) {
            val linearLayoutManager = layoutManager
            val firstVisibleItemIndex = linearLayoutManager.findFirstVisibleItemPosition()
            val lastVisibleItemIndex = linearLayoutManager.findLastCompletelyVisibleItemPosition()
            val isLastItemCompletelyVisible = lastVisibleItemIndex == linearLayoutManager.itemCount - 1

            return if (firstVisibleItemIndex == RecyclerView.NO_POSITION || isLastItemCompletelyVisible) {
                null
            } else {
                // The first view is kept while at least half its width remains: a 300 px item
                // ending at 200 passes (200 >= 150), but ending at 100 hands the snap to the next
                // position.
                val firstView = linearLayoutManager.findViewByPosition(firstVisibleItemIndex)

                // Prefer the first visible view; otherwise take the one after it unless the end is reached.
                if (helper.getDecoratedEnd(firstView) >= helper.getDecoratedMeasurement(firstView) / 2 && helper.getDecoratedEnd(firstView) > 0) {
                    firstView
                } else {
                    val lastViewIndex = linearLayoutManager.findLastCompletelyVisibleItemPosition()

                    if (lastViewIndex == linearLayoutManager.itemCount - 1) {
                        null
                    } else {
                        linearLayoutManager.findViewByPosition(firstVisibleItemIndex + 1)
                    }
                }
            }
        }

        // Reached only when the manager is not a LinearLayoutManager.
        return super.findSnapView(layoutManager)
    }
}
