/*
 * Propagates an active flag down a view tree, where an Activatable's setActive result can switch
 * its whole subtree off.
 */
package viewstate

import android.view.View
import android.view.ViewGroup
import flipboard.gui.Activatable

/**
 * Passes the active state of a page down its view tree: each [Activatable] view is told, and the
 * children of a view that reports itself inactive are told that they are inactive too.
 */
object ViewActivation {

    @JvmStatic
    fun setActivated(view: View?, active: Boolean) {
        if (view == null) {
            return
        }
        // Example: active true and a view returning false gives its children false; active false
        // always stays false; a non-Activatable view passes the flag through unchanged.
        val childrenActive = if (view is Activatable) view.setActive(active) && active else active
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                setActivated(view.getChildAt(i), childrenActive)
            }
        }
    }
}
