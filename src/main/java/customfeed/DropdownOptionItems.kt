/*
 * Builds dropdown menu content with one full-width item for each BoardRanking2 entry, in
 * declaration order, each drawn by RankingOptionRenderer using the presenter.
 */
package customfeed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.board.BoardRanking2

internal fun DropdownOptionItems(
    onSelect: (BoardRanking2) -> Unit,
    expanded: MutableState<Boolean>,
    presenter: CustomFeedPresenter): @Composable ColumnScope.() -> Unit = {
        for (ranking in BoardRanking2.entries) {
            // A click closes the menu through the shared expanded state before it passes the
            // chosen ranking to onSelect, so the menu is already marked closed when the selection
            // is handled.
            DropdownMenuItem(
                onClick = {
                    expanded.value = false
                    onSelect(ranking)
                },
                modifier = Modifier
                    .padding(horizontal = 8.dp, vertical = 8.dp)
                    .fillMaxWidth(),
                content = RankingOptionRenderer(presenter, ranking),
            )
        }
}
