/*
 * Saves the favorites from each favorites-and-opt-outs emission into a shared holder, overwriting
 * any earlier value so readers see the latest list.
 */
package flipboard.gui.board

import io.reactivex.rxjava3.functions.Consumer
import flipboard.io.FavoritesAndOptOuts
import flipboard.service.Section
import java.util.concurrent.atomic.AtomicReference

internal class StoreSectionsConsumer(private val sections: AtomicReference<List<Section>?>) : Consumer<FavoritesAndOptOuts> {

    override fun accept(favoritesAndOptOuts: FavoritesAndOptOuts) {
        sections.set(favoritesAndOptOuts.getFavorites())
    }
}
