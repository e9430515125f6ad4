/*
 * Walks a view tree recursively and delivers an active flag to the Activatable views it meets.
 */
package app.views

import android.view.View
import android.view.ViewGroup
import flipboard.gui.Activatable

/**
 * Tells the views of a page that the page became active or inactive: every [Activatable] under
 * [view] (or [view] itself) gets [active]. An Activatable passes the state on to its own children
 * as it sees fit, so the walk does not go below it.
 */
fun updateActiveState(view: View?, active: Boolean) {
    // The Activatable case comes first, so an Activatable ViewGroup ends the walk; views of
    // neither kind are ignored.
    when (view) {
        null -> return
        is Activatable -> view.setActive(active)
        is ViewGroup -> for (index in 0 until view.childCount) {
            updateActiveState(view.getChildAt(index), active)
        }
    }
}
