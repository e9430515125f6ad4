package flipboard.gui.board

import Zc.l_2
import Zc.o_2
import cd.f_2
import flipboard.io.FavoritesAndOptOuts

internal class PassThroughObservableFunction(private val observable: l_2<Unit>) : f_2<FavoritesAndOptOuts, o_2<out Unit>> {

    /**
     * Ignores the favorites and continues with the captured stream.
     */
    override fun apply(it: FavoritesAndOptOuts): o_2<out Unit> {
        return observable
    }
}
