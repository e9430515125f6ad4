/*
 * Wraps ContextCompat and DrawableCompat so that callers get a non-null drawable or a resolved
 * color, and can tint a drawable through the compat wrapper.
 */
package app.graphics

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** Loading and tinting of drawable resources. */
object DrawableUtils {

    /** The drawable resource, which must exist. */
    fun getDrawable(context: Context, drawableResId: Int): Drawable =
        requireNotNull(ContextCompat.getDrawable(context, drawableResId)) { "No drawable $drawableResId" }

    /** The color resource's value for the context's theme. */
    fun getColor(context: Context, colorResId: Int): Int = ContextCompat.getColor(context, colorResId)

    /** A copy of the drawable tinted with the color, leaving other users of it untouched. */
    fun tint(drawable: Drawable, color: Int): Drawable {
        // mutate() comes before wrapping and tinting; tinting first would change the constant
        // state shared by every drawable loaded from the same resource. The wrapped drawable is
        // returned, so callers must use the result rather than the argument.
        val wrapped = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(wrapped, color)
        return wrapped
    }
}
