/*
 * Passes an active flag to Activatable views and returns the state the view reports, or the
 * requested flag when the view is null or not Activatable.
 */
package state

import android.view.View
import flipboard.gui.Activatable

/** Passes an active state on to views that react to it. */
object ActiveViews {

    /**
     * Makes [view] active or inactive when it is [Activatable]; any other view, or null, is left
     * alone. Returns the state the view took, or [active] when it took none.
     */
    @JvmStatic
    fun setActive(view: View?, active: Boolean): Boolean {
        return (view as? Activatable)?.setActive(active) ?: active
    }
}
