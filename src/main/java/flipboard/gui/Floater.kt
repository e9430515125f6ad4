package flipboard.gui

import android.view.View

/**
 * A view that can be collapsed by a percentage.
 *
 * @param T The view type
 */
interface Floater<T : View> {

    /**
     * The floater's view.
     *
     * @return The view
     */
    fun getView(): T

    /**
     * Set the percent collapse for this view.
     *
     * @param percentCollapse The percent collapsed
     */
    fun setCollapsePercent(percentCollapse: Float)

    /**
     * The distance over which this view collapses.
     *
     * @return The collapse distance
     */
    fun getCollapseDistance(): Int

    /**
     * Set a dismiss listener for this view.
     *
     * @param dismissListener The dismiss listener, or null to remove it
     */
    fun setOnFloaterDismissListener(dismissListener: FloaterPositionListener?)
}

/** The floater's view, as a property. */
val <T : View> Floater<T>.view: T
    get() = getView()
