/*
 * Wraps the server client's Pixelfed host check so callers get a plain yes or no inside the load
 * result.
 */
package app.meldetor.ui

import flap.FlapService
import flap.results.LoadResult
import flap.results.mapResult

/**
 * Asks the app's server about Pixelfed instances, as MastodonRepository does for Mastodon.
 */
class PixelfedRepository(private val flapService: FlapService) {
    /**
     * Whether [hostName] is a Pixelfed instance the server can sign in to; resolves to the
     * response's success flag.
     */
    suspend fun verifyHost(hostName: String): LoadResult<Boolean> {
        // Only the response's success flag is kept, and the rest of the response is dropped.
        return flapService.verifyPixelfedHost(hostName).mapResult { it.success }
    }
}
