/*
 * Walks the view tree depth-first, parent before children, calling setActive on every Activatable
 * and ignoring its return value.
 */
package views

import android.view.View
import android.view.ViewGroup
import flipboard.gui.Activatable

/**
 * Tells [view] and every view inside it that takes part ([Activatable]) whether the screen they
 * are on is now the active one (shown and in front), so that they start or stop what only runs
 * while seen (video, timers, impressions).
 */
fun setActiveState(view: View, active: Boolean) {
    if (view is Activatable) {
        view.setActive(active)
    }
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            // Children are always told the same state as their parent, whatever the parent
            // answered.
            setActiveState(view.getChildAt(i), active)
        }
    }
}
