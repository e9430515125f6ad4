/*
 * Draws a filled bar under a character range of the text, beneath the glyphs. The bar's color and
 * height come from styled attributes, with a brand color and 4 dp as defaults, and the height is
 * stored in the paint's stroke width. onDraw places the bar only on a line that holds the whole
 * range. onMeasure adds the bar height to the measured height.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.core.R
import kotlin.math.roundToInt
import app.feed.text.UiUtils

/**
 * A text view that draws a rectangle underneath part of the text.
 * Does not actually add to the text view's span.
 */
class FLPartialUnderlineTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    /**
     * 4 dp in pixels, e.g. 8 px at density 2; the gap between a line's baseline and the bar.
     */
    private val lineOffset = 4f * context.resources.displayMetrics.density
    private val defaultLineHeight = 4f * context.resources.displayMetrics.density
    private val defaultLineColor = UiUtils.getColorRes(context, R.color.cover_underline_brand)
    var underlineLowerBound: Int? = null
    var underlineUpperBound: Int? = null

    private var lineColor: Int
        get() = linePaint.color
        set(value) {
            if (linePaint.color != value) {
                linePaint.color = value
                invalidate()
            }
        }
    /**
     * Kept in the paint's strokeWidth. With FILL style this does not widen the drawn rectangle.
     */
    private var lineHeight: Float
        get() = linePaint.strokeWidth
        set(value) {
            if (linePaint.strokeWidth != value) {
                linePaint.strokeWidth = value
                // Reapplies the current extra line spacing with a multiplier of 1.
                setLineSpacing(lineSpacingExtra, 1f)
            }
        }

    init {
        context.obtainStyledAttributes(attrs,
                R.styleable.FLPartialUnderlineTextView,
                defStyleAttr, 0).run {
            lineColor = getColor(R.styleable.FLPartialUnderlineTextView_underlineColor, defaultLineColor)
            lineHeight = getDimension(R.styleable.FLPartialUnderlineTextView_underlineHeight, defaultLineHeight)
            recycle()
        }
    }

    private fun isValidBounds(
            text: CharSequence?,
            lowerBound: Int?,
            upperBound: Int?): Boolean {
        // Both bounds must be set, the lower at least 0 and the upper no higher than the last
        // index. Null or empty text never gets a bar.
        return text != null && text.length != 0 &&
                lowerBound != null && upperBound != null &&
                lowerBound >= 0 &&
                upperBound <= (text.length - 1)
    }

    override fun onDraw(canvas: Canvas) {
        if (isValidBounds(text, underlineLowerBound, underlineUpperBound)) {
            val textLayout = layout
            val lowerBound = underlineLowerBound ?: -1
            val upperBound = underlineUpperBound ?: -1
            val bounds = Rect()
            for (line in 0 until lineCount) {
                val lineStart = textLayout.getLineStart(line)
                val lineEnd = textLayout.getLineEnd(line)
                // Only a line whose start-to-end range covers both bounds gets the bar, so a range
                // that wraps across lines draws nothing.
                if (lineStart <= lowerBound && lineEnd >= upperBound) {
                    val lowerX = textLayout.getPrimaryHorizontal(lowerBound)
                    val upperX = textLayout.getPrimaryHorizontal(upperBound)
                    // getLineBounds returns the line's baseline, so the bar starts lineOffset
                    // below the baseline and extends lineHeight further down.
                    val lineBottom = lineOffset + getLineBounds(line, bounds)
                    val lineTop = lineBottom + lineHeight
                    canvas.drawRect(lowerX, lineBottom, upperX, lineTop, linePaint)
                }
            }
        }
        // The bar is drawn first, so the text paints over it.
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The rounded bar height is added to make room for the bar under the text.
        setMeasuredDimension(measuredWidth, measuredHeight + lineHeight.roundToInt())
    }
}
