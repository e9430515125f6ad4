/*
 * Draws a horizontal bar as two filled rectangles: the left part in the complete color and the
 * rest in the incomplete color, split at a point proportional to progress. The colors are read
 * once from XML attributes at construction. Each change to progress requests a redraw.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.math.RxUtils.clamp
import flipboard.core.R

/**
 * A progress bar that shows progress in two colors: completeColor and incompleteColor.
 */
class FLProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint()

    private var completeColor = Color.BLACK

    private var incompleteColor = Color.LTGRAY

    /**
     * Progress value, clamped to 0..100 when drawn.
     */
    var progress = 0f
        set(value) {
            // Returning early on an equal value avoids requesting a redraw that would change
            // nothing.
            if (field == value) return
            field = value
            invalidate()
        }

    init {
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.FLProgressBar, 0, 0)
            completeColor = a.getColor(R.styleable.FLProgressBar_completeColor, completeColor)
            incompleteColor = a.getColor(R.styleable.FLProgressBar_incompleteColor, incompleteColor)
            a.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val widthf = width.toFloat()
        val heightf = height.toFloat()
        // Progress is a percentage. With a width of 200 and progress of 25, the split falls at x =
        // 50. A value of 150 clamps to 100 and fills the whole bar, and a negative value clamps to
        // 0 and leaves it all incomplete.
        val progressX = widthf * clamp(progress, 0f, 100f) / 100f

        paint.color = completeColor
        canvas.drawRect(0f, 0f, progressX, heightf, paint)
        paint.color = incompleteColor
        canvas.drawRect(progressX, 0f, widthf, heightf, paint)
    }
}
