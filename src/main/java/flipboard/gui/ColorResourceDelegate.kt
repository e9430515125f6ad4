/*
 * Declares a color from a resource as a property of a Context that is read lazily, once.
 */
package flipboard.gui

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * A property delegate for a color resource: `val color: Int by colorResource(R.color.x)`. The
 * color is read on first use, once the context (an activity, say) is ready, and kept.
 */
fun Context.colorResource(@ColorRes colorRes: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) {
    // With NONE no lock guards this; the first access resolves the color, and later accesses
    // return the cached value.
    @ColorInt val color = ContextCompat.getColor(this, colorRes)
    color
}
