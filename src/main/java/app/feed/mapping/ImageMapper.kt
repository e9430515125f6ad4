/*
 * Turns a network Image into a ValidImage, or into null when it has no usable sized URL. Blank
 * URLs and a blank attribution become null. The comma-separated original_hints string drives the
 * crop, still, dominant colour and focus point values, which the two private helpers parse.
 */
package app.feed.mapping

import android.graphics.Color
import android.graphics.PointF
import app.math.nullIfBlank
import com.flipboard.data.models.ValidImage
import com.flipboard.networking.flap.response.Image

/**
 * Only the four sized URLs count, so an image with just an originalURL is rejected.
 */
fun Image.toValidImage(): ValidImage? {
    // An image needs at least one non-blank sized URL
    listOf(
        smallURL,
        mediumURL,
        largeURL,
        xlargeURL,
    ).firstOrNull { !it.isNullOrBlank() } ?: return null

    // Example: "graphic,still" gives two hints. A missing string gives none, which makes the crop
    // flag below true.
    val originalHints = this.original_hints?.split(',') ?: emptyList()

    return ValidImage.create(
        originalURL?.nullIfBlank(),
        smallURL?.nullIfBlank(),
        mediumURL?.nullIfBlank(),
        largeURL?.nullIfBlank(),
        xlargeURL?.nullIfBlank(),
        original_width,
        original_height,
        attribution?.nullIfBlank(),
        canSaveImage,
        parseDominantColors(originalHints),
        originalHints.firstOrNull { hint -> hint == "graphic" || hint == "tiny" || hint == "nocrop" } == null,
        originalHints.contains("still"),
        parseFocusPoint(originalHints, original_width, original_height),
        originalHints.contains("nocrop"),
    )
}

/**
 * Takes the first hint containing "domcolor", drops its leading segment and parses each remaining
 * dash-separated segment as a hex colour. With no such hint the array is empty.
 */
private fun parseDominantColors(originalHints: List<String>): IntArray {
    return originalHints
        .firstOrNull { it.contains("domcolor") }
        ?.split('-')
        ?.drop(1)
        ?.map { Color.parseColor("#$it") }
        ?.toIntArray()
        ?: intArrayOf()
}

/**
 * Reads the first two integers after the first hint containing "focus" and scales them by the
 * original size. Example: "focus-200-150" on a 400×300 image gives (0.5, 0.5). Fewer than two
 * numbers, or a segment that is not an integer, gives null.
 */
private fun parseFocusPoint(originalHints: List<String>, originalWidth: Int, originalHeight: Int): PointF? {
    val (widthPoint: Int, heightPoint: Int) = try {
        originalHints.firstOrNull { it.contains("focus") }
            ?.split('-')
            ?.drop(1)
            ?.take(2)
            ?.map { it.toInt() }
            ?.takeIf { it.size == 2 }
            ?: return null
    } catch (e: NumberFormatException) {
        return null
    }
    // Because this is float division, a zero width or height gives infinity or NaN rather than an
    // exception.
    return PointF(widthPoint / originalWidth.toFloat(), heightPoint / originalHeight.toFloat())
}
