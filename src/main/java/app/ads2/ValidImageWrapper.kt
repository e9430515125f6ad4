/*
 * Adapts a ValidImage to ImageDescriptor. The init block reads the image's URL, size, dominant
 * colors, focus point and still flag into fields once, and the getters return those. bestFitUrl
 * asks the image on each call.
 */
package app.ads2

import android.graphics.PointF
import app.math.DisplayUtils
import com.flipboard.data.models.ValidImage

class ValidImageWrapper(private val image: ValidImage) : ImageDescriptor() {
    private val url: String?
    private val width: Int
    private val height: Int
    private val dominantColors: IntArray?
    private val focus: PointF
    private val still: Boolean

    override fun dominantColors(): IntArray? {
        return dominantColors
    }

    override fun focus(): PointF {
        return focus
    }

    override fun still(): Boolean {
        return still
    }

    override fun largestAvailableUrl(): String? {
        return url
    }

    override fun originalWidth(): Int {
        return width
    }

    override fun originalHeight(): Int {
        return height
    }

    /**
     * The requested width and height go to the image together with the screen's x and y dpi, so
     * the chosen URL depends on the device's density.
     */
    override fun bestFitUrl(width: Int, height: Int): String? {
        val metrics = DisplayUtils.metrics
        return image.getBestFitUrl(width, height, metrics.xdpi, metrics.ydpi)
    }

    init {
        this.url = image.largestUrl
        this.width = image.originalWidth
        this.height = image.originalHeight
        this.dominantColors = image.dominantColors
        this.focus = image.focusPoint
        this.still = image.isStill
    }
}
