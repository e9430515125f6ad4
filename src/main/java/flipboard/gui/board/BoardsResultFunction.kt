/*
 * Discards the incoming favorites and opt-outs and emits the boards captured at construction,
 * which restores the earlier response after a cache load.
 */
package flipboard.gui.board

import io.reactivex.rxjava3.functions.Function
import flipboard.io.FavoritesAndOptOuts
import flipboard.model.flapresponse.RecommendedBoards

internal class BoardsResultFunction(private val boards: RecommendedBoards) : Function<FavoritesAndOptOuts, RecommendedBoards> {

    override fun apply(favoritesAndOptOuts: FavoritesAndOptOuts): RecommendedBoards {
        return boards
    }
}
