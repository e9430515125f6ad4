/*
 * Wraps one ranking as a lazy-list item whose content is left entirely to
 * CustomFeedPresenter.showLandingPageRankingOption, using the same presenter and callback.
 */
package customfeed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.board.BoardRanking2

internal fun ReviewFiltersItem(
    presenter: CustomFeedPresenter,
    ranking: BoardRanking2,
    onSelect: (BoardRanking2) -> Unit): @Composable() LazyItemScope.() -> Unit = {
        CustomFeedPresenter.showLandingPageRankingOption(presenter, ranking, onSelect)
}
