/*
 * A stateless static provider that builds CommentaryRepository from its five dependencies, passed
 * straight through in the same order; every call constructs a new instance.
 */
package commentary

import flap.FlapService
import flipboard.toolbox.usage.UsageEvent
import logging.CrashLogger

/**
 * Provides the graph's [CommentaryRepository] (binding 23).
 */
object CommentaryRepositoryFactory {
    @JvmStatic
    fun provide(
        flapService: FlapService,
        activityRepository: ActivityRepository,
        getMutedAuthors: () -> List<String>,
        getCommonItemUsageEvent: (UsageEvent.EventCategory, UsageEvent.EventAction, String, String) -> UsageEvent?,
        crashLogger: CrashLogger
    ): CommentaryRepository =
        CommentaryRepository(flapService, activityRepository, getMutedAuthors, getCommonItemUsageEvent, crashLogger)
}
