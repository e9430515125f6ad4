/*
 * Dependency module that builds the sharing repository on top of the given FlapService.
 */
package data

import com.flipboard.share.ShareRepository
import flap.FlapService

/**
 * The graph's module of the sharing data: the [ShareRepository] on FLAP.
 */
class DataModule {
    fun provideShareRepository(flapService: FlapService): ShareRepository = ShareRepository(flapService)
}
