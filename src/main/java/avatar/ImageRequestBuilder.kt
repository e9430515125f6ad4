/*
 * The builder only stores a width, a height and a font. roundRect passes them to a new
 * LetterDrawable, which draws at whatever bounds it is given and reports the width and height as
 * its intrinsic size. config and build return the same builder and only mark the steps of the
 * chain.
 */
package avatar

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * Builds letter avatars: a short text (a name's initial) in white, centred on a rounded rectangle
 * of a colour. `create().config()` starts the settings, `build()` ends them.
 */
class ImageRequestBuilder private constructor() {
    /**
     * Stays -1 until width is called; as an intrinsic size, -1 means the drawable has no intrinsic
     * width and takes the bounds it is given.
     */
    private var width = -1
    private var height = -1
    private var font: Typeface = Typeface.DEFAULT

    fun config(): ImageRequestBuilder = this

    fun width(width: Int): ImageRequestBuilder = apply { this.width = width }

    fun height(height: Int): ImageRequestBuilder = apply { this.height = height }

    fun font(font: Typeface): ImageRequestBuilder = apply { this.font = font }

    fun build(): ImageRequestBuilder = this

    /** [text] on a rectangle of [color] whose corners have [radius]; half the size makes a circle. */
    fun roundRect(text: String, color: Int, radius: Int): Drawable = LetterDrawable(text, color, radius.toFloat(), width, height, font)

    private class LetterDrawable(
        private val text: String,
        color: Int,
        private val radius: Float,
        private val width: Int,
        private val height: Int,
        font: Typeface,
    ) : Drawable() {
        private val shapePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = android.graphics.Color.WHITE
            typeface = font
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            val box = RectF(bounds)
            canvas.drawRoundRect(box, radius, radius, shapePaint)
            // The text is half the shorter side, so bounds of 100 by 60 px give 30 px text.
            textPaint.textSize = minOf(box.width(), box.height()) / 2
            // Ascent is negative, so this moves the baseline down to centre the glyphs vertically:
            // an ascent of -24 and a descent of 6 put the baseline 9 px below the centre.
            val baseline = box.centerY() - (textPaint.descent() + textPaint.ascent()) / 2
            canvas.drawText(text, box.centerX(), baseline, textPaint)
        }

        override fun getIntrinsicWidth(): Int = width

        override fun getIntrinsicHeight(): Int = height

        override fun setAlpha(alpha: Int) {
            shapePaint.alpha = alpha
            textPaint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            // The colour filter applies only to the shape; the letter stays white.
            shapePaint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    companion object {
        @JvmStatic
        fun create(): ImageRequestBuilder = ImageRequestBuilder()
    }
}
