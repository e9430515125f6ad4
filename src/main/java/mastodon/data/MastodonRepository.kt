/*
 * Asks FlapService to verify a Mastodon host name and maps the loaded result down to its success
 * flag.
 */
package mastodon.data

import flap.results.mapResult
import flap.FlapService
import flap.results.LoadResult

class MastodonRepository(private val flapService: FlapService) {
    suspend fun verifyMastodonHost(hostName: String): LoadResult<Boolean> {
        return flapService.verifyMastodonHost(hostName).mapResult { it.success }
    }
}
