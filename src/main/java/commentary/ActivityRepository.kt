/*
 * Fetches activity items for a set of social IDs from FlapService on the IO dispatcher and keeps
 * them in an in-memory LRU cache keyed by item ID. The read methods answer comment counts and
 * whether the flipboard account liked an item purely from that cache, so they return 0 or false
 * until fetchActivity has stored the item. setLiked sends the like or unlike request and then
 * patches the cached item, so later reads reflect the change without a refetch.
 */
package commentary

import androidx.collection.LruCache
import app.board.ActivityItem
import app.board.activityItems
import app.feed.data.SocialPlatform
import flap.results.LoadResult
import flap.results.mapResult
import flap.FlapService
import flipboard.service.FlipboardManager
import flipboard.toolbox.TaggedLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActivityRepository(
    private val flapService: FlapService,
    private val flipboardManager: FlipboardManager,
) {
    companion object {
        private val LOG = TaggedLogger("activity-repo")
    }
    /**
     * Holds at most 500 items and evicts the least recently used, after which reads for an evicted
     * ID fall back to their defaults.
     */
    private val cache : LruCache<String, ActivityItem> = LruCache(500)

    suspend fun fetchActivity(socialIds: Collection<String>) {
        if (socialIds.isEmpty()) {
            LOG.d {
                "[fetchActivity] no social IDs"
            }
            return
        }

        LOG.d {
            "[fetchActivity] fetching activity for ${socialIds.size} social IDs:"
        }

        // Any non-success load turns into null here, so nothing is cached and existing entries
        // stay as they were.
        val activityList = withContext(Dispatchers.IO) {
            flapService.getActivity(socialIds = socialIds)
                .mapResult { it.activityItems }
        }
            ?.let { (it as? LoadResult.Success)?.value }

        activityList?.forEach { item ->
            // logs the item ID followed by the counts of its non-empty activity kinds
            LOG.d {
                "[fetchActivity]  - ${item.itemId}" + mapOf(
                    item.likes to "likes",
                    item.comments to "comments",
                    item.shares to "flips",
                ).filterKeys { it.isNotEmpty() }
                    .takeIf { it.isNotEmpty() }
                    ?.entries?.joinToString(prefix = " -> (", postfix = ")") { "${it.key.size} ${it.value}" }
                    .orEmpty()
            }
            // A repeated item ID replaces the earlier entry.
            cache.put(item.itemId, item)
        }
    }

    fun getActivityCount(socialId: String): Int {
        // Counts comments only, not likes or flips, and gives 0 for an ID that is not cached.
        return cache[socialId]?.commentCount ?: 0
    }

    fun isLikedByUser(socialId: String): Boolean {
        // Without a flipboard account, or without a cached item for the ID, the answer is false.
        return flipboardManager.user.getAccount("flipboard")?.let { flipboardUser ->
            cache[socialId]?.hasLike(SocialPlatform.flipboard, flipboardUser.serviceId) == true
        } ?: false
    }

    suspend fun setLiked(socialId: String, isLiked: Boolean) {
        // With no flipboard account, no request is sent and the cache is untouched.
        val user = flipboardManager.user.getAccount("flipboard") ?: return
        when {
            isLiked -> flapService.likeItem(socialId)
            else -> flapService.unlikeItem(socialId)
        }
        // Runs once the request call returns, without checking its outcome; an uncached item is
        // left alone.
        cache[socialId]?.updateLike(
            newIsLiked = isLiked,
            service = SocialPlatform.flipboard,
            userId = user.serviceId,
            authorUsername = user.screenName,
            authorDisplayName = user.name,
            authorImageUrl = user.profileImageUrl,
            apEnabled = flipboardManager.user.isMeldeTorEnabled
        )
    }
}
