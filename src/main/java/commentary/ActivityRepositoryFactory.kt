/*
 * Builds a new ActivityRepository on each call from the two given services.
 */
package commentary

import flap.FlapService
import flipboard.service.FlipboardManager

/**
 * Provides the graph's [ActivityRepository] (binding 24).
 */
object ActivityRepositoryFactory {
    /**
     * Lets Java call provide as a static method, without INSTANCE.
     */
    @JvmStatic
    fun provide(flapService: FlapService, flipboardManager: FlipboardManager): ActivityRepository =
        ActivityRepository(flapService, flipboardManager)
}
