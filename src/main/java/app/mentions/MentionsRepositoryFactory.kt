/*
 * Builds a new repository on each call from the service it is given.
 */
package app.mentions

import flap.FlapService

/**
 * Provides the graph's [MentionsRepository] (binding 26).
 */
object MentionsRepositoryFactory {
    @JvmStatic
    fun provide(flapService: FlapService): MentionsRepository = MentionsRepository(flapService)
}
