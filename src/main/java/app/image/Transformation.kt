package app.image

import android.graphics.Bitmap

/**
 * A change applied to a decoded image before it is shown, such as a crop.
 */
interface Transformation {
    /**
     * Identifies the result for caching: it must differ whenever the output would differ.
     */
    fun key(): String

    /**
     * Returns the transformed bitmap; when it returns a new bitmap it may recycle the source.
     */
    fun transform(source: Bitmap): Bitmap
}
