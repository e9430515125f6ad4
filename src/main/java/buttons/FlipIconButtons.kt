/*
 * Two composables that give background-less icon buttons shorter names. One takes a drawable
 * resource id and the other a vector image. Both hand every argument on unchanged, and the tint
 * defaults to the current content colour.
 */
package buttons

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import button.PlainIconButton
import button.flIconButtonRes

/** A drawable resource as a button, without background; see [flIconButtonRes]. */
@Composable
fun FlipIconButton(
    iconRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    contentDescription: String? = null,
) {
    // The drawable form offers no enabled flag, so it always builds the button with that
    // parameter's default. Tint and description are passed by name.
    flIconButtonRes(iconRes, onClick, modifier, tint = tint, contentDescription = contentDescription)
}

/** A vector icon as a button, without background; see [PlainIconButton]. */
@Composable
fun FlipVectorIconButton(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = LocalContentColor.current,
    contentDescription: String? = null,
) {
    // Arguments are passed by position in this order, so a change to PlainIconButton's parameter
    // order has to be mirrored here.
    PlainIconButton(imageVector, onClick, modifier, enabled, tint, contentDescription)
}
