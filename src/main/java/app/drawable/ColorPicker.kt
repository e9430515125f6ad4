/*
 * Maps an int key to one of eleven fixed colors by remainder, so equal keys always pick the same
 * color.
 */
package app.drawable

import android.graphics.Color
import kotlin.math.abs

/**
 * Picks a background color for generated avatars (a letter on a colored disc). The same key, for
 * example the hash of a name, always gives the same color.
 */
object ColorPicker {

    private val palette = intArrayOf(
        Color.rgb(0xE5, 0x39, 0x35), // red
        Color.rgb(0xD8, 0x1B, 0x60), // pink
        Color.rgb(0x8E, 0x24, 0xAA), // purple
        Color.rgb(0x5E, 0x35, 0xB1), // deep purple
        Color.rgb(0x39, 0x49, 0xAB), // indigo
        Color.rgb(0x1E, 0x88, 0xE5), // blue
        Color.rgb(0x00, 0x89, 0x7B), // teal
        Color.rgb(0x43, 0xA0, 0x47), // green
        Color.rgb(0xF4, 0x51, 0x1E), // deep orange
        Color.rgb(0x6D, 0x4C, 0x41), // brown
        Color.rgb(0x54, 0x6E, 0x7A), // blue grey
    )

    @JvmStatic
    fun colorFor(key: Int): Int = palette[abs(key % palette.size)]
}
