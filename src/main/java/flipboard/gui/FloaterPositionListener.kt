/*
 * Declares one callback that receives a changed integer floater position.
 */
package flipboard.gui

interface FloaterPositionListener {
    fun onFloaterPositionChanged(floaterPosition: Int)
}
