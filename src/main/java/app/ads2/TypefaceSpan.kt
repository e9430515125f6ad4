/*
 * Swaps the text paint's typeface for both measuring and drawing, and fakes any bold or italic
 * style the previous typeface had that the new one lacks.
 */
package app.ads2

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class TypefaceSpan(private val typeface: Typeface) :
    MetricAffectingSpan() {

    // Fakes the styles the current paint has but the new typeface lacks
    private fun applyTypeface(paint: TextPaint, typeface: Typeface) {
        val oldStyle: Int = paint.typeface?.style ?: 0
        // Old BOLD_ITALIC (3) with a new ITALIC (2) gives 3 and not 2 = 1, so only bold is faked.
        val fake: Int = oldStyle and typeface.style.inv()

        if ((fake and Typeface.BOLD) != 0) {
            paint.isFakeBoldText = true
        }

        if ((fake and Typeface.ITALIC) != 0) {
            // A negative skew slants the glyphs to the right, giving an oblique look in place of a
            // real italic face.
            paint.textSkewX = -0.25f
        }

        paint.setTypeface(typeface)
    }

    override fun updateDrawState(textPaint: TextPaint) {
        applyTypeface(textPaint, typeface)
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        applyTypeface(textPaint, typeface)
    }
}
