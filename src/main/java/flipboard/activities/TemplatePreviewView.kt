/*
 * Draws a scaled preview of a section page template: a gray background, then one padded, colored
 * rectangle per template area for the chosen orientation, numbered from 1 in iteration order.
 * Unavailable templates draw every area light gray. Height is derived from the width so the
 * preview keeps the screen's aspect ratio.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import kotlin.math.max
import kotlin.math.min
import app.math.DisplayUtils

@SuppressLint("ViewConstructor")
internal class TemplatePreviewView(context: Context, private val template: SectionPageTemplate, private val portrait: Boolean, private val isAvailable: Boolean) : View(context) {
    private var paint: Paint = Paint().apply {
        textSize = resources.displayMetrics.density * 32
        typeface = FlipboardManager.getInstance().fontBoldDefault
        DisplayUtils.applyDefaults(this)
    }

    fun getAreaColor(position: Int): Int {
        // Cycles red, green, blue by position and steps brightness every three positions: position
        // 4 gives 128 + 60 = 188 in green, position 9 gives 128 + (180 % 128) = 180 in red.
        val factor = 128 + (position / 3 * 60 % 128)
        return when (position % 3) {
            0 -> Color.rgb(factor, 0, 0)
            1 -> Color.rgb(0, factor, 0)
            else -> Color.rgb(0, 0, factor)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height
        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        var i = 0
        for (area in template.getAreas(portrait)) {
            // Area values are multiplied by the view size; w and h become right and bottom edges,
            // then all four edges are inset 2 px.
            var x = area.getX(portrait) * width
            var y = area.getY(portrait) * height
            var w = x + area.getWidth(portrait) * width
            var h = y + area.getHeight(portrait) * height
            val padding = 2.0f
            x += padding
            y += padding
            w -= padding
            h -= padding
            paint.color = if (isAvailable) getAreaColor(i) else Color.LTGRAY
            canvas.drawRect(x, y, w, h, paint)
            paint.color = Color.WHITE
            val idStr = (i + 1).toString()
            val textWidth = paint.measureText(idStr)
            // Centers the number horizontally by its measured width and approximates vertical
            // centering by dropping the baseline half the text size below the area's center.
            canvas.drawText(idStr, x + (w - x) / 2 - textWidth / 2, y + (h - y) / 2 + paint.textSize / 2, paint)
            i++
        }
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val screenWidth = DisplayUtils.getScreenWidth()
        val screenHeight = DisplayUtils.getScreenHeight()
        // Long side over short side, so 1080x1920 gives about 1.78: a 300 px wide preview is 533
        // px tall in portrait and 168 px in landscape.
        val ratio = max(screenWidth, screenHeight).toFloat() / min(screenWidth, screenHeight)
        if (portrait) {
            setMeasuredDimension(width, (width * ratio).toInt())
        } else {
            setMeasuredDimension(width, (width / ratio).toInt())
        }
    }
}
