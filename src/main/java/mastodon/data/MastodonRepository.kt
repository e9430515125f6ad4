package mastodon.data

import flap.results.mapResult
import service.FlapService
import loading.LoadResult

class MastodonRepository(private val flapService: FlapService) {
    /**
     * Resolves to the response's success flag.
     */
    suspend fun verifyMastodonHost(hostName: String): LoadResult<Boolean> {
        return flapService.verifyMastodonHost(hostName).mapResult { it.success }
    }
}
