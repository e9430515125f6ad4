/*
 * Two composables for flows of sources: a button drawn as a dashed outline in the secondary text
 * color, and feedItem, which hands one source to its own Item renderer. Through feedItem, a flow
 * with mixed FeedSource types can draw every source with one call.
 */
package customfeed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R

/**
 * An action drawn as an empty slot among chips: [icon] and [text] inside a dashed, rounded
 * outline, e.g. "add" before the filters of a flow row.
 */
@Composable
fun DashRectActionButton(
    icon: ImageVector,
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Read here once so the outline, the icon tint and the text share one color; drawBehind's
    // lambda is not composable and cannot call colorResource itself.
    val color = colorResource(R.color.text_secondary)
    Row(
        modifier = modifier
            .drawBehind {
                // Comes before padding in the chain, so the outline covers the padded area: dashes
                // 6 dp on and 4 dp off, with 8 dp corners.
                drawRoundRect(
                    color = color,
                    cornerRadius = CornerRadius(8.dp.toPx()),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
                    ),
                )
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription leaves the icon decorative, so the Text carries the label.
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(16.dp))
        Text(text = text, color = color, modifier = Modifier.padding(start = 4.dp))
    }
}

/** One source of a flow of sources, drawn by its type (see [Item]). */
@Composable
fun <T : FeedSource> feedItem(
    item: T,
    modifier: Modifier,
    selectable: Boolean,
    onToggle: (T, Boolean) -> Unit,
) {
    // How a source looks and when onToggle fires depend wholly on that source's Item.
    item.Item(modifier, selectable, onToggle)
}
