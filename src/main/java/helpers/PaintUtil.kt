/*
 * Applies the shared Paint flags to paints that draw text by hand.
 */
package helpers

import android.graphics.Paint

/** Settings shared by the paints that draw text by hand. */
object PaintUtil {

    /** Smooth edges and subpixel glyph placement, so hand-drawn text looks like a TextView's. */
    @JvmStatic
    fun applyDefaults(paint: Paint) {
        paint.isAntiAlias = true
        paint.isSubpixelText = true
    }
}
