/*
 * After a boards response arrives, loads the cached favorites and opt-outs and stores the favorite
 * sections in a shared holder as a side effect. It then re-emits the original boards response for
 * each cache emission.
 */
package flipboard.gui.board

import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import flipboard.io.CacheManager
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.Section
import java.util.concurrent.atomic.AtomicReference

internal class LoadBoardSectionsFunction(private val sections: AtomicReference<List<Section>?>) : Function<RecommendedBoards, ObservableSource<out RecommendedBoards>> {

    override fun apply(bodyResponse: RecommendedBoards): ObservableSource<out RecommendedBoards> {
        return CacheManager.loadFavoritesAndOptOuts().doOnNext(StoreSectionsConsumer(sections)).map(BoardsResultFunction(bodyResponse))
    }
}
