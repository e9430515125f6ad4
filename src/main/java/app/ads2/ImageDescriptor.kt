/*
 * Common read-only view of an image's URLs, size, colors, focus point and still flag. Because the
 * class is sealed, all its subclasses live in this module.
 */
package app.ads2

import android.graphics.PointF

sealed class ImageDescriptor {
    abstract fun bestFitUrl(width: Int, height: Int): String?
    abstract fun dominantColors(): IntArray?
    abstract fun focus(): PointF
    abstract fun largestAvailableUrl(): String?
    abstract fun originalHeight(): Int
    abstract fun originalWidth(): Int
    abstract fun still(): Boolean
}
