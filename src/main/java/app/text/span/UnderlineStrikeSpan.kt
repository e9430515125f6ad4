/*
 * Forces the paint's underline and strike-through flags to fixed values at draw time; text
 * measurement is left untouched.
 */
package app.text.span

import android.text.TextPaint
import android.text.style.CharacterStyle

class UnderlineStrikeSpan(private val isUnderlineText: Boolean, private val isStrikethroughText: Boolean) :
    CharacterStyle() {
    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.isUnderlineText = isUnderlineText
        textPaint.isStrikeThruText = isStrikethroughText
    }
}
