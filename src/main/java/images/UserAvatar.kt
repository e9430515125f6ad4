/*
 * Draws a round avatar with Coil 3's AsyncImage, falling back to a white initial on a grey disc.
 * The fallback is chosen only from whether the URL is null or empty, not from how the load turns
 * out. While the image loads, or if it fails, whatever AsyncImage draws sits on the grey disc with
 * no letter.
 */
package images

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import app.typography.AppTypography
import coil3.compose.AsyncImage
import flipboard.core.R

/**
 * A person's round picture, [size] wide. Without a picture the first letter of [name] is shown
 * on a grey disc.
 */
@Composable
fun UserAvatar(
    size: Dp,
    name: String?,
    imageUrl: String?,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(colorResource(R.color.gray_light)),
        contentAlignment = Alignment.Center,
    ) {
        if (imageUrl.isNullOrEmpty()) {
            // uppercaseChar maps the single character without locale rules, unlike initialOf. A
            // null, empty or blank name gives empty text.
            val initial = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: ""
            // The letter is 40% of the size, taken as sp; for example, a 50dp avatar gives a 20sp
            // letter.
            Text(
                text = initial,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontFamily = AppTypography.fontFamily,
                fontSize = TextUnit(size.value * 0.4f, TextUnitType.Sp),
            )
        } else {
            // The name is the content description, so screen readers announce the person's name.
            AsyncImage(
                model = imageUrl,
                contentDescription = name,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
