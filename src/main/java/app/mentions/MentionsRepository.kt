/*
 * Runs a category search on the IO dispatcher and turns its profile hits into Mention values.
 * Results from every stream group are flattened and filtered to profiles of the wanted kind. They
 * are then converted and deduplicated by username, and the first of each is kept.
 */
package app.mentions

import com.flipboard.data.models.Mention
import com.flipboard.networking.flap.data.SearchItemResult
import flap.FlapService
import flap.results.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds the people a comment or post can mention, through the server's search: the profiles among
 * its results that carry a username.
 */
class MentionsRepository(private val flapService: FlapService) {

    /**
     * People whose name starts with [query]; [isActivity] asks for Fediverse (ActivityPub)
     * accounts rather than the app's own. A failed search gives no one.
     */
    suspend fun searchMentions(query: String, isActivity: Boolean): List<Mention> {
        // A blank query skips the network call entirely.
        if (query.isBlank()) return emptyList()
        return withContext(Dispatchers.IO) {
            when (val result = flapService.searchCategories(query, limit = SEARCH_LIMIT)) {
                is ApiResult.Success -> result.value.stream.orEmpty()
                    .flatMap { it.searchResultItems.orEmpty() }
                    .filter { it.feedType == "profile" }
                    .filter { isActivity == (it.service == ACTIVITY_SERVICE) }
                    .mapNotNull { it.toMention() }
                    .distinctBy { it.username }
                else -> emptyList()
            }
        }
    }

    private fun SearchItemResult.toMention(): Mention? {
        // Items without a non-blank username, or without both userid and remoteid, give no
        // Mention. The display name falls back to the username.
        val username = username?.takeIf { it.isNotBlank() } ?: return null
        return Mention(
            username = username,
            userId = userid ?: remoteid ?: return null,
            userDisplayName = title ?: username,
            userAvatarUrl = imageURL,
            remoteId = remoteid,
            description = description,
            service = service,
        )
    }

    private companion object {
        const val SEARCH_LIMIT = 20
        const val ACTIVITY_SERVICE = "activity"
    }
}
