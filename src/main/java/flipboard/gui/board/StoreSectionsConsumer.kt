package flipboard.gui.board

import cd.e_2
import flipboard.io.FavoritesAndOptOuts
import flipboard.service.Section
import java.util.concurrent.atomic.AtomicReference

internal class StoreSectionsConsumer(private val sections: AtomicReference<List<Section>?>) : e_2<FavoritesAndOptOuts> {

    /**
     * Keeps the user's favorites so later steps can read them after loading completes.
     */
    override fun accept(it: FavoritesAndOptOuts) {
        sections.set(it.getFavorites())
    }
}
