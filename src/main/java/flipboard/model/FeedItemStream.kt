/*
 * Wraps a nullable list whose FeedItem entries may themselves be null.
 */
package flipboard.model

import flipboard.json.JsonObject2

class FeedItemStream(
        val stream: List<FeedItem?>?

) : JsonObject2()
