/*
 * Builds the body of a flow row that shows an optional add button followed by one item per topic
 * filter, each padded by 4dp.
 */
package customfeed

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import flipboard.core.R

fun FilterFlowGridContent(
    onAdd: (() -> Unit)?,
    filters: List<TopicFeedSource>,
    selectable: Boolean,
    onToggle: (TopicFeedSource, Boolean) -> Unit,
): @Composable (FlowRowScope) -> Unit = { flowRowScope ->
        if (onAdd != null) {
            // Shown only when onAdd is given; tapping it calls onAdd.
            DashRectActionButton(
                icon = Icons.Filled.Add,
                stringResource(R.string.add_button),
                Modifier.padding(4.dp),
                onClick = onAdd,
            )
        }
        for (i in filters) {
            // Each filter gets the shared selectable flag and onToggle callback, in list order.
            feedItem(
                i,
                Modifier.padding(4.dp),
                selectable, onToggle
            )
        }
}
