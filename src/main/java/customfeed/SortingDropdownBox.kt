/*
 * Builds the content of an exposed dropdown box: a row with a "Sorting Option:" label beside the
 * current ranking's title, followed by the menu of all rankings. The expanded state is shared with
 * DropdownOptionItems. Dismissing the menu or picking an item sets it to false, and the menu's
 * visibility follows its value.
 */
package customfeed

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ExposedDropdownMenuBoxScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import app.board.BoardRanking2
import app.typography.Typography
import com.flipboard.ui.core.R

/**
 * The receiver is saved as boxScope so that ExposedDropdownMenu is clearly called on the dropdown
 * box scope after the Row. This lambda only reads and clears expanded and never sets it to true.
 */
internal fun SortingDropdownBox(
    expanded: MutableState<Boolean>,
    presenter: CustomFeedPresenter,
    ranking: BoardRanking2,
    onSelect: (BoardRanking2) -> Unit): @Composable() ExposedDropdownMenuBoxScope.() -> Unit = {
        val boxScope = this
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
        ) {
            // Ranking Options
            Text(
                text = "Sorting Option:",
                color = colorResource(id = R.color.text_primary),
                style = Typography.LabelStyles.labelSmall,
            )
            // Its weight of 1 takes the remaining row width, so the ranking title fills the space
            // after the fixed-width label.
            Text(
                // Value of ranking.
                text = CustomFeedPresenter.rankingTitle(presenter, ranking),
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .weight(1f, fill = true),
                color = colorResource(id = R.color.text_primary),
                style = Typography.TextStyles.captionLightText,
            )
        }
        boxScope.ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = {
                expanded.value = false
            },
            content = DropdownOptionItems(
                onSelect = onSelect,
                expanded = expanded,
                presenter = presenter,
            ),
        )
}
