/*
 * Builds the row content for one ranking option: a column with the option's title on a full-width
 * line and its description below, both text strings supplied by the presenter.
 */
package customfeed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R
import app.board.BoardRanking2
import app.typography.AppTypography

/**
 * Returns a lambda instead of composing directly, so the caller can place it as RowScope content;
 * the presenter and option are captured when the lambda is created.
 */
internal fun RankingOptionRenderer(
    presenter: CustomFeedPresenter,
    option: BoardRanking2,
): @Composable RowScope.() -> Unit = {
            val screenHandler = presenter
            val selectedOption = option
            val mod = Modifier
            Column {
            val fillWidth = mod.fillMaxWidth()
            val textColor = colorResource(R.color.text_primary)
            val typography = AppTypography.Styles
            val titleStyle = typography.titleStyle()
            Text(
                screenHandler.rankingOptionTitle(selectedOption),
                fillWidth,
                textColor,
                style = titleStyle,
            )
            // The description uses the same text_primary color as the title; only its text style
            // differs.
            val descriptionColor = colorResource(R.color.text_primary)
            val descriptionStyle = typography.bodyStyle()
            Text(
                screenHandler.rankingOptionDescription(selectedOption),
                mod,
                descriptionColor,
                style = descriptionStyle,
            )
            }
}
