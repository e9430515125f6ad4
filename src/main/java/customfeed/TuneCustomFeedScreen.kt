/*
 * Draws the tune sheet as one column: a heading, a middle area that changes with uiState, and a
 * row of cancel and done buttons at the bottom. The caller owns all the state. uiState picks what
 * the middle area shows and filterListState supplies the filters. Taps on filters, retry, cancel
 * and done only call back. Each filter draws itself through its own Item, always as selectable.
 */
package customfeed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import flipboard.core.R

/**
 * The "fewer stories like this" sheet of a custom feed: the item's topics, domain and author as
 * filters to leave out of the feed. Checking them and pressing update saves them to the board.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun tuneCustomFeedScreen(
    uiState: TuneUiState,
    filterListState: List<TopicFeedSource>,
    onSetFilterSelected: (FeedSource, Boolean) -> Unit,
    onSaveFilters: () -> Unit,
    onFilterDoneButton: () -> Unit,
    onUpdateFeed: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.surface_primary))
            .padding(16.dp)
    ) {
        Text(
            text = "Show fewer stories about",
            color = colorResource(R.color.text_primary),
            style = MaterialTheme.typography.h6,
        )
        // weight(1f) gives this area all the height left after the heading and the buttons, so the
        // button row stays on screen however many filters there are; the inner Column scrolls
        // within it.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(vertical = 12.dp),
        ) {
            when (uiState) {
                // Both loading states show only a spinner, hiding the filters while data loads or
                // while the update is being sent.
                TuneUiState.DataLoading, TuneUiState.UpdateFeedLoading ->
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                TuneUiState.DataError -> Column(modifier = Modifier.align(Alignment.Center)) {
                    Text("This feed could not be loaded.", color = colorResource(R.color.text_secondary))
                    TextButton(onClick = onSaveFilters) { Text("Try again") }
                }
                else -> Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // After a failed update, the filters stay on screen under an error line, so
                    // the user can press done again with the same choices.
                    if (uiState == TuneUiState.UpdateFeedError) {
                        Text("The feed could not be updated.", color = colorResource(R.color.brand_red))
                    }
                    FlowRow {
                        for (filter in filterListState) {
                            // Passing true makes every filter selectable; each toggle goes to
                            // onSetFilterSelected with the source and a Boolean.
                            filter.Item(Modifier.padding(4.dp), true, onSetFilterSelected)
                        }
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            // Cancel stays enabled in every state, even while data or an update is loading.
            TextButton(onClick = onFilterDoneButton) {
                Text(stringResource(R.string.cancel_button))
            }
            // Done is enabled only in DataResults or UpdateFeedError, when filters are shown and
            // no request is running. In every other state, including both loading states and
            // DataError, it is disabled.
            Button(
                onClick = onUpdateFeed,
                enabled = uiState == TuneUiState.DataResults || uiState == TuneUiState.UpdateFeedError,
            ) {
                Text(stringResource(R.string.done_button))
            }
        }
    }
}
