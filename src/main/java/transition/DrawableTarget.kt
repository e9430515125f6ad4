/*
 * A Coil Target that also exposes its current drawable, which crossfades start from.
 */
package transition

import android.graphics.drawable.Drawable
import coil.target.Target

interface DrawableTarget : Target {

    val drawable: Drawable?
}
