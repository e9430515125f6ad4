/*
 * Holds nullable favorite and opt-out feed section lists plus a version.
 */
package flipboard.io

import flipboard.json.JsonObject2
import flipboard.model.FeedSection

internal class FavoritesWithVersion(
        val value: List<FeedSection>?,
        val optOut: List<FeedSection>?,
        val version: Int
) : JsonObject2()
