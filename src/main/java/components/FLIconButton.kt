/*
 * Wraps a Material IconButton around one vector Icon, passing the click, tint and description
 * straight through.
 */
package components

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/**
 * An icon button showing a vector icon. [tooltip] is the icon's content description; [size], when
 * given, sets the icon size (the touch target keeps the default minimum).
 */
@Composable
fun flIconButtonVector(
    icon: ImageVector,
    onIconButtonClicked: () -> Unit,
    modifier: Modifier = Modifier,
    tintColor: Color = LocalContentColor.current,
    tooltip: String? = null,
    size: Dp? = null,
) {
    // The modifier goes to the button, so it shapes the touch area; the size below goes only to
    // the Icon inside it.
    IconButton(onClick = onIconButtonClicked, modifier = modifier) {
        // With no size, the Icon gets a bare Modifier and keeps its own default size; a given size
        // changes only the drawn icon.
        Icon(
            imageVector = icon,
            contentDescription = tooltip,
            modifier = if (size != null) Modifier.size(size) else Modifier,
            tint = tintColor,
        )
    }
}
