/*
 * Ignores the favorites and opt-outs and returns the observable captured at construction, so a
 * flatMap continues with that fixed Unit stream once the cache load emits.
 */
package flipboard.gui.board

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import flipboard.io.FavoritesAndOptOuts

internal class PassThroughObservableFunction(private val observable: Observable<Unit>) : Function<FavoritesAndOptOuts, ObservableSource<out Unit>> {

    override fun apply(favoritesAndOptOuts: FavoritesAndOptOuts): ObservableSource<out Unit> {
        return observable
    }
}
