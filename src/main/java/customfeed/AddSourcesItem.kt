/*
 * Builds a lazy-list item lambda that draws the RSS entry row with fixed horizontal and vertical
 * padding.
 */
package customfeed

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * uiState.state.value is read when the item composes, not when this function is called.
 */
internal fun AddSourcesItem(
    uiState: UiState,
    text: String,
    onTextChanged: (String) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
        CustomFeedViews.AddRssEntryItem(
            Modifier.padding(
                horizontal = 20.dp,
                vertical = 4.dp,
            ),
            uiState.state.value,
            text,
            onTextChanged,
        )
}
