package customfeed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.board.BoardRanking2

/**
 * Lazy list item that hands the ranking and the selection callback to the presenter, which draws
 * the ranking choice.
 */
internal class ReviewFiltersItem(
    private val presenter: CustomFeedPresenter,
    private val ranking: BoardRanking2,
    private val onSelect: (BoardRanking2) -> Unit) : @Composable() LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        CustomFeedPresenter.showLandingPageRankingOption(presenter, ranking, onSelect)
    }
}
