/*
 * Forwards each chosen ranking to the view model's setRanking.
 */
package customfeed

import app.board.BoardRanking2 as BoardRanking

/**
 * BoardRanking is the import alias for app.board.BoardRanking2, so the parameter has that class's
 * type.
 */
internal class RankingSelectedRef(private val receiver: CustomFeedViewModel) : (BoardRanking) -> Unit {

    override fun invoke(boardRanking: BoardRanking) {
        invokeRankingSelected(boardRanking)
    }

    fun invokeRankingSelected(boardRanking: BoardRanking) {
        receiver.setRanking(boardRanking)
    }
}
