/*
 * Adapts a flipboard.model.Image to ImageDescriptor. The URL, size, colors, focus and still flag
 * are copied once at construction, so later changes to the image do not show. bestFitUrl still
 * asks the image on every call.
 */
package app.ads2

import android.graphics.PointF
import flipboard.model.Image

internal class FeedImageDescriptor(private val image: Image) : ImageDescriptor() {
    private val largestAvailableUrl = image.largestAvailableUrl
    private val originalWidth = image.original_width
    private val originalHeight = image.original_height
    private val dominantColors = image.dominantColors
    private val focus = image.focus
    private val still = image.isStill()

    override fun bestFitUrl(width: Int, height: Int) = image.getBestFitUrl(width, height)

    override fun dominantColors(): IntArray? = dominantColors

    /**
     * An image without a focus point is centered: (0.5, 0.5).
     */
    override fun focus(): PointF = focus ?: PointF(0.5f, 0.5f)

    override fun largestAvailableUrl(): String? = largestAvailableUrl

    override fun originalHeight(): Int = originalHeight

    override fun originalWidth(): Int = originalWidth

    override fun still(): Boolean = still

}
