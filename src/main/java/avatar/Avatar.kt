/*
 * Draws an avatar as an image stacked over a text initial in one centred box. The initial is
 * always drawn, and the image covers it once Coil has loaded it. With no image, or while it loads,
 * the initial shows through.
 */
package avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** A user's avatar in the compose screens: the image, or the name's initial while there is none. */
object Avatar {

    /**
     * Shows the avatar of [name] at [size]: [imageUrl] over [backgroundColor], round (or with
     * rounded corners when [square]) with a white border of [borderWidth] dp; taps go to [onClick].
     */
    @Composable
    fun show(
        size: Dp,
        name: String,
        imageUrl: String?,
        contentDescription: String? = null,
        backgroundColor: Color,
        borderWidth: Float = 0f,
        square: Boolean = false,
        onClick: (() -> Unit)? = null,
    ) {
        // The corner radius is an eighth of the size, so a 48 dp avatar gets 6 dp corners.
        val shape = if (square) RoundedCornerShape(size / 8) else CircleShape
        // The clip also applies to the image inside the box, so it takes the same shape.
        var modifier = Modifier.size(size).clip(shape).background(backgroundColor, shape)
        if (borderWidth > 0f) {
            // borderWidth is read as dp; a value of 0 or less draws no border.
            modifier = modifier.border(borderWidth.dp, Color.White, shape)
        }
        if (onClick != null) {
            // Without onClick the avatar is not clickable, so it gets neither a ripple nor click
            // semantics.
            modifier = modifier.clickable(onClick = onClick)
        }
        Box(modifier, contentAlignment = Alignment.Center) {
            // Leading spaces are trimmed before the first letter is taken, so " ada" gives "A"; a
            // blank name gives an empty initial.
            val initial = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: ""
            // The font size is 40% of the avatar size, so a 40 dp avatar gets 16 sp.
            Text(initial, color = Color.DarkGray, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.4f).sp)
            if (!imageUrl.isNullOrEmpty()) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = contentDescription ?: name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(size),
                )
            }
        }
    }
}
