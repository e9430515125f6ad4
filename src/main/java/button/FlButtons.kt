/*
 * Compose buttons built on Material components: one full-width outlined text button, and two icon
 * buttons that differ only in taking a vector or a drawable resource. onClick, modifier and
 * enabled pass straight through to the Material component. The caller gives the colours; for the
 * icons the default comes from the surrounding LocalContentColor.
 */
package button

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentColor
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.typography.AppTypography

/**
 * The app's full-width text button: a thin rounded outline with the label in [textColor], which
 * also tints the outline.
 */
@Composable
fun FlButton(
    onClick: () -> Unit,
    text: String,
    textColor: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The caller's modifier comes first, so fillMaxWidth and the 44 dp height are always applied
    // after it; the 22 dp corner radius is half the height, which gives fully round ends.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(44.dp),
        enabled = enabled,
        shape = RoundedCornerShape(22.dp),
        border = BorderStroke(1.dp, textColor.copy(alpha = 0.3f)),
        colors = ButtonDefaults.outlinedButtonColors(backgroundColor = Color.Transparent, contentColor = textColor),
    ) {
        // The colour is set on the text as well as through contentColor, and the app's font family
        // replaces the theme's.
        Text(text = text, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppTypography.fontFamily)
    }
}

/** An icon button showing [iconVector] in [contentColor]. */
@Composable
fun FlIconButton(
    iconVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
    contentColor: Color = LocalContentColor.current,
) {
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // The default tint is LocalContentColor as read at the call site, so the icon takes the
        // colour of the content around it.
        Icon(imageVector = iconVector, contentDescription = contentDescription, tint = contentColor)
    }
}

/** An icon button showing the drawable [iconResId] in [contentColor]. */
@Composable
fun FlResourceIconButton(
    @DrawableRes iconResId: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
    contentColor: Color = LocalContentColor.current,
) {
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // painterResource loads the drawable during composition, so iconResId must name a drawable
        // resource.
        Icon(painter = painterResource(iconResId), contentDescription = contentDescription, tint = contentColor)
    }
}
