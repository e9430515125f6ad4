/*
 * Builds flow row content with one 4dp-padded item per feed source, in list order, all sharing the
 * same selectable flag and toggle callback; an empty list renders nothing.
 */
package customfeed

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

fun SourceFlowGridContent(
    sources: List<FeedSource>,
    selectable: Boolean,
    onToggle: (FeedSource, Boolean) -> Unit,
): @Composable (FlowRowScope) -> Unit = { flowRowScope ->
        for (i in sources) {
            feedItem(
                item = i,
                modifier = Modifier.padding(4.dp),
                selectable = selectable,
                onToggle = onToggle,
            )
        }
}
