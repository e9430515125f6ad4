/*
 * Keeps feed sources in topic, magazine, profile and RSS lists, each empty by default, alongside a
 * private platform value.
 */
package customfeed

import app.feed.data.SocialPlatform

class FeedSourceGroups(
    private val serviceId: SocialPlatform,
    val topicSources: List<FeedSource> = emptyList(),
    val magazineSources: List<FeedSource> = emptyList(),
    val profileSources: List<FeedSource> = emptyList(),
    val rssFeedSources: List<FeedSource> = emptyList()
)
