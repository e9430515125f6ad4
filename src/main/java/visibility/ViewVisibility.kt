/*
 * Extension form of FlipUtil.setChildrenVisible, with this view as the root it is given.
 */
package visibility

import android.view.View
import flipboard.app.flipping.FlipUtil

/**
 * Tells this view and the views inside it whether the user can see them now (the page or list
 * item they sit on came into view, or left it); each [flipboard.gui.Activatable] view among them
 * hears it through setVisibleState.
 */
fun View.setVisibleForUser(visible: Boolean) {
    FlipUtil.setChildrenVisible(this, visible)
}
