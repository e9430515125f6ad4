/*
 * Draws a round close button in the reversed surface and text colors, so it stands out from the
 * screen behind it; the caller's click handler runs on tap.
 */
package ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

/** A floating close button; [onClick] decides what closing means for the screen. */
@Composable
fun FloatingButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The 16dp padding comes after the caller's modifier, so it sits inside any size or offset the
    // caller set.
    FloatingActionButton(
        onClick = onClick,
        modifier = modifier.padding(16.dp),
        backgroundColor = colorResource(com.flipboard.ui.core.R.color.surface_primary_reverse),
    ) {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = null,
            tint = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
        )
    }
}
