/*
 * Static provider that hands the FlapService to DataModule and returns the ShareRepository it
 * builds.
 */
package data

import com.flipboard.share.ShareRepository
import flap.FlapService

/**
 * Provides DataModule's [ShareRepository] (binding 9).
 */
object NetworkStoreProvider {
    @JvmStatic
    fun provide(module: DataModule, flapService: FlapService): ShareRepository = module.provideShareRepository(flapService)
}
