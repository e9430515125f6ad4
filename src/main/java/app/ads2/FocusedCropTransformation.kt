/*
 * Crops and scales a bitmap to a view's aspect ratio while keeping a focus point in view.
 * transform first works out a target size. It then draws the source scaled to cover that size,
 * shifted along the overflowing axis by offsetX or offsetY so the focus sits near the center
 * without leaving an empty edge. When a new bitmap is made, the source is recycled.
 */
package app.ads2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import app.image.Transformation

class FocusedCropTransformation(
    private val viewWidth: Int,
    private val viewHeight: Int,
    private val focus: PointF
) : Transformation {
    /**
     * The key differs for each view size and focus point, so different crops get different keys.
     */
    override fun key(): String {
        return "${viewWidth}x${viewHeight}-focus-$focus"
    }

    override fun transform(source: Bitmap): Bitmap {
        if (viewWidth == 0 || viewHeight == 0) {
            throw IllegalArgumentException("width and height must be non-zero!")
        }

        //region Scaling
        val scaledWidth: Int
        val scaledHeight: Int
        // A source larger on both axes maps straight to the view size; otherwise the view size is
        // divided by the larger ratio. Example: view 200x100 and source 100x100 give ratios 2 and
        // 1, so the target is 100x50.
        if (source.width > viewWidth && source.height > viewHeight) {
            scaledWidth = viewWidth
            scaledHeight = viewHeight
        } else {
            val widthRatio = viewWidth.toFloat() / source.width
            val heightRatio = viewHeight.toFloat() / source.height
            val scaleBy = maxOf(widthRatio, heightRatio)
            scaledWidth = (viewWidth / scaleBy).toInt()
            scaledHeight = (viewHeight / scaleBy).toInt()
        }

        val widthRatio = scaledWidth.toFloat() / source.width
        val heightRatio = scaledHeight.toFloat() / source.height

        if (scaledWidth <= 0 || scaledHeight <= 0) {
            CrashReporter.logException(
                IllegalStateException("Bad size in focused cropping"),
                "Key: ${key()}, scaled size: ${scaledWidth}x$scaledHeight. Source " +
                    "size: ${source.width}x${source.height}"
            )
        }

        // Equal ratios mean the aspect already matches, so the source is returned unchanged.
        if (widthRatio == heightRatio) {
            return source
        } else if (scaledWidth <= 0 || scaledHeight <= 0) {
            return source
        }

        val result = Bitmap.createBitmap(scaledWidth, scaledHeight, source.config ?: Bitmap.Config.RGB_565)
        val scaleBy = maxOf(widthRatio, heightRatio)
        var targetWidth = scaledWidth.toFloat()
        var targetHeight = scaledHeight.toFloat()
        val scaledOffsetX: Float
        val scaledOffsetY: Float
        // Focus coordinates are multiplied by the scaled source size, so they are fractions of it.
        // Example: target 100x100 and source 400x200 give scaleBy 0.5 and desiredWidth 200;
        // focus.x 0.9 gives 180, near the right edge, so offsetX returns -100 and the rect spans
        // -100 to 100.
        if (widthRatio < heightRatio) {
            val desiredWidth = scaleBy * source.width
            scaledOffsetX = offsetX(scaledWidth, desiredWidth, focus.x * desiredWidth)
            scaledOffsetY = 0f
            targetWidth = desiredWidth
        } else {
            val desiredHeight = scaleBy * source.height
            scaledOffsetX = 0f
            scaledOffsetY = offsetY(scaledHeight, desiredHeight, focus.y * desiredHeight)
            targetHeight = desiredHeight
        }

        val targetRect = RectF(
            scaledOffsetX,
            scaledOffsetY,
            scaledOffsetX + targetWidth,
            scaledOffsetY + targetHeight
        )

        Canvas(result).drawBitmap(source, null, targetRect, null)
        // The source is recycled after drawing, so callers must not use it once a new bitmap is
        // returned.
        source.recycle()
        return result
        //endregion

    }

    /**
     * Returns 0 when the focus lies in the left half, and the negative width minus scaledWidth
     * when the focus is within half a view of the right edge. Otherwise it returns the shift that
     * centers the focus.
     */
    private fun offsetX(width: Int, scaledWidth: Float, faceCenterX: Float): Float {
        val centerX = (width / 2).toFloat()
        if (faceCenterX <= centerX) {
            // We should intersect with the left border
            return 0.0f
        }

        val gapRemaining = scaledWidth - faceCenterX
        if (gapRemaining <= centerX) {
            // We should intersect with the right border
            return width - scaledWidth
        }

        return centerX - faceCenterX
    }

    private fun offsetY(height: Int, scaledHeight: Float, faceCenterY: Float): Float {
        val centerY = (height / 2).toFloat()

        if (faceCenterY <= centerY) {
            // We should intersect with the top border
            return 0.0f
        }

        val gapRemaining = scaledHeight - faceCenterY
        if (gapRemaining <= centerY) {
            // We should intersect with the bottom border
            return height - scaledHeight
        }

        return centerY - faceCenterY
    }
}
