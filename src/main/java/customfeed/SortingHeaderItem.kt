/*
 * Renders a read-only lazy-list header with the "Sorting Option:" label stacked above the current
 * ranking's title, and it has no dropdown or click handling. It uses the same label text, color
 * and styles as SortingDropdownBox, but it places them in a padded Column instead of a Row, inset
 * 16dp on each side.
 */
package customfeed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import app.board.BoardRanking2
import app.typography.Typography
import com.flipboard.ui.core.R

/**
 * The presenter and ranking are captured when the item lambda is built, so a new ranking needs a
 * new lambda for the header to change.
 */
internal fun SortingHeaderItem(
    presenter: CustomFeedPresenter,
    ranking: BoardRanking2): @Composable() LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.fillMaxWidth()
            .padding(
                start = 16.dp,
                top = 8.dp,
                end = 16.dp,
                bottom = 4.dp
            )
        ) {
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                text = "Sorting Option:",
                color = colorResource(id = R.color.text_primary),
                style = Typography.LabelStyles.labelSmall,
            )
            // Inset 8dp on each side with 8dp below it, so the title sits indented under the
            // label; its text comes from CustomFeedPresenter.rankingTitle.
            Text(
                modifier = Modifier.padding(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 8.dp),
                text = CustomFeedPresenter.rankingTitle(presenter, ranking),
                color = colorResource(id = R.color.text_primary),
                style = Typography.TextStyles.captionLightText,
            )
        }
}
