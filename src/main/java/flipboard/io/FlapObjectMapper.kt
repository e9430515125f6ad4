/*
 * Serves as an Rx mapping function that discards each FlapObjectResult and switches to the
 * favorites fetch from CacheManager.
 */
package flipboard.io

import flipboard.model.FlapObjectResult
import io.reactivex.rxjava3.functions.Function as Function2
import io.reactivex.rxjava3.core.Observable as Observable2

object FlapObjectMapper : Function2<FlapObjectResult<*>, Observable2<out FavoritesAndOptOuts>> {
    override fun apply(it: FlapObjectResult<*>): Observable2<out FavoritesAndOptOuts> {
        // The argument is never read.
        return CacheManager.fetchFavorites()
    }
}
