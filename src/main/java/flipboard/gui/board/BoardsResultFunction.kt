package flipboard.gui.board

import cd.f_2
import flipboard.io.FavoritesAndOptOuts
import flipboard.model.flapresponse.RecommendedBoards

internal class BoardsResultFunction(private val boards: RecommendedBoards) : f_2<FavoritesAndOptOuts, RecommendedBoards> {

    /**
     * Discards the loaded favorites and re-emits the boards captured at construction.
     */
    override fun apply(it: FavoritesAndOptOuts): RecommendedBoards {
        return boards
    }
}
