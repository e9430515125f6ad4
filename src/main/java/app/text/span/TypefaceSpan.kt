package app.text.span

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Applies a typeface to a spannable section of text.
 *
 * @param typeface the [android.graphics.Typeface].
 */
class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    override fun updateDrawState(ds: TextPaint) {
        applyTypeface(ds)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint)
    }

    /**
     * Changing the typeface changes glyph widths, so it is applied both when measuring and when
     * drawing; otherwise layout and rendering would disagree.
     */
    private fun applyTypeface(paint: Paint) {
        paint.typeface = typeface
    }
}
