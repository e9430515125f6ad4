/*
 * Turns a raw Image into a ValidImage, or null when it has no small, medium, large or xlarge URL.
 * The URLs and attribution pass through validate. The comma-separated original_hints string is
 * parsed three ways: for dominant colours, a focus point and a no-crop flag. Each parser gives an
 * empty or default result when its hint is absent or malformed.
 */
package flipboard.model

import android.graphics.Color
import android.graphics.PointF

import com.flipboard.data.models.ValidImage

import validation.validate

private fun Image.getDominantColors(): IntArray {
    var startOfDomColor: Int = if (original_hints != null) original_hints!!.indexOf("domcolor-") else -1
    if (startOfDomColor > -1) {
        var endOfDomColor: Int = original_hints!!.indexOf(",", startOfDomColor)
        if (endOfDomColor == -1) {
            endOfDomColor = original_hints!!.length
        }

        // Skips the nine characters of "domcolor-". For hints "domcolor-ff0000-00ff00,nocrop" the
        // slice is "ff0000-00ff00", which gives two colours.
        startOfDomColor += 9

        val l = original_hints!!.substring(startOfDomColor, endOfDomColor).split("-".toRegex()).dropLastWhile { it.isEmpty() }
        val colors = IntArray(l.size)
        for (i in l.indices) {
            // Color.parseColor throws IllegalArgumentException on a malformed entry; then no
            // dominant colours are returned.
            colors[i] = try {
                Color.parseColor("#" + l[i])
            } catch (e: IllegalArgumentException) {
                return IntArray(0)
            }
        }
        return colors
    }

    return IntArray(0)
}

private fun Image.hasNoValidUrls(): Boolean = listOf(
    smallURL,
    mediumURL,
    largeURL,
    xlargeURL
).all { it.isNullOrEmpty() }

private fun Image.parseFocus(): PointF? {
    val hint = original_hints ?: return null
    val focusIndex = hint.indexOf("focus-")
    if (focusIndex >= 0) {
        try {
            // For "focus-40-30" on a 200 by 100 image, x is 40, and y runs to the next comma or
            // the end. That gives PointF(0.2, 0.3). If the dash after x is missing, substring
            // throws and the result is null.
            val x = hint.substring(
                focusIndex + 6,
                hint.indexOf('-', focusIndex + 6)
            ).toInt()
            val comma = hint.indexOf(',', hint.indexOf('-', focusIndex + 6) + 1)
            val y = hint.substring(
                hint.indexOf('-', focusIndex + 6) + 1,
                if (comma >= 0) comma else hint.length
            ).toInt()
            return PointF(
                x.toFloat() / original_width,
                y.toFloat() / original_height
            )
        } catch (e: IndexOutOfBoundsException) {
            return null
        } catch (e: NumberFormatException) {
            return null
        }
    } else {
        return null
    }
}

private fun Image.parseNoCrop(): Boolean {
    val hint = original_hints ?: return false
    // Any occurrence of "nocrop" counts, wherever it sits in the hints.
    val cropIndex = hint.indexOf("nocrop")
    return cropIndex >= 0
}

fun Image.toValidImage(): ValidImage? {
    if(hasNoValidUrls()) {
        return null
    }

    return ValidImage(
        originalURL?.validate(),
        smallURL?.validate(),
        mediumURL?.validate(),
        largeURL?.validate(),
        xlargeURL?.validate(),
        original_width, original_height,
        attribution?.validate(),
        canSaveImage,
        getDominantColors(),
        canShowFullBleed(),
        isStill(),
        parseFocus(),
        parseNoCrop()
    )
}
