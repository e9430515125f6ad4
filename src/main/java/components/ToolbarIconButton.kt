/*
 * Gives top-bar icon buttons one name to call, forwarding every argument unchanged to
 * PlainIconButton.
 */
package components

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import button.PlainIconButton

/** An icon button of a screen's top bar; see [PlainIconButton]. */
@Composable
fun ToolbarIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = LocalContentColor.current,
    contentDescription: String? = null,
) {
    // Arguments go by position, in the order declared above, so PlainIconButton receives them in
    // that same order.
    PlainIconButton(icon, onClick, modifier, enabled, tint, contentDescription)
}
