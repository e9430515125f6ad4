/*
 * When a detail screen resumes, builds an activity map for its one item and hands it to the shared
 * commentary fetcher; a null item or an empty map does nothing.
 */
package commentary

import flipboard.activities.DetailActivity
import flipboard.service.ActivityFetcher
import flipboard.service.FlipboardManager

/**
 * Refetches the likes, comments and flips of the article that [activity] shows (and of the items
 * inside it) when they have expired, so the counts are current when the screen comes back.
 */
fun resumeCommentaryRefresh(activity: DetailActivity) {
    val item = activity.item ?: return
    val activityMap = ActivityFetcher.buildActivityMap(listOf(item), true)
    // An empty map means there is nothing to fetch, so the fetcher is not called.
    if (activityMap.isNotEmpty()) {
        FlipboardManager.instance.commentaryFetcher.fetchForItems(activityMap)
    }
}
