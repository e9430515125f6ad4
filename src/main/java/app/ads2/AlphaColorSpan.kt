/*
 * Text span that scales the alpha of the paint's current color, leaving red, green and blue
 * unchanged.
 */
package app.ads2

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import kotlin.math.roundToInt

class AlphaColorSpan(private val alphaPercent: Float) : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(ds: TextPaint) {
        val oldColor: Int = ds.getColor()
        val oldAlpha = oldColor shr 24 and 0xFF
        // alphaPercent acts as a factor: 0.5 turns alpha 255 into 128 (127.5 rounded).
        val newAlpha = (oldAlpha * alphaPercent).roundToInt()
        val red = oldColor shr 16 and 0xFF
        val green = oldColor shr 8 and 0xFF
        val blue = oldColor and 0xFF
        ds.setColor(Color.argb(newAlpha, red, green, blue))
    }
}
