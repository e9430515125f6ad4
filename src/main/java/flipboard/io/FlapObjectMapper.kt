package flipboard.io

import flipboard.model.FlapObjectResult
import functions.Function2
import observables.Observable2

/**
 * Ignores the incoming FlapObjectResult and always re-fetches favorites and opt-outs from the
 * section repository.
 */
object FlapObjectMapper : Function2<FlapObjectResult, Observable2<out FavoritesAndOptOuts>> {
    override fun apply(it: FlapObjectResult): Observable2<out FavoritesAndOptOuts> {
        val sectionRepository = CacheManager.SectionRepository
        return CacheManager.fetchFavoritesAndOptOuts(sectionRepository)
    }
}
