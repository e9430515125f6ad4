package flipboard.gui.board

import Zc.o_2
import cd.f_2
import flipboard.io.CacheManager
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.Section
import java.util.concurrent.atomic.AtomicReference

internal class LoadBoardSectionsFunction(private val sections: AtomicReference<List<Section>?>) : f_2<RecommendedBoards, o_2<out RecommendedBoards>> {

    /**
     * Loads favorites first only for the side effect of storing them, then emits the original
     * boards unchanged.
     */
    override fun apply(bodyResponse: RecommendedBoards): o_2<out RecommendedBoards> {
        return CacheManager.loadFavoritesAndOptOuts().C(StoreSectionsConsumer(sections)).a0(BoardsResultFunction(bodyResponse))
    }
}
