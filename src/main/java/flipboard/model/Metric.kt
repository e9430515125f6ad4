/*
 * Holds one count of a given type string, with optional display name, a raw integer and a value
 * string, and lists known type strings as constants.
 */
package flipboard.model

import flipboard.json.JsonObject2

class Metric @JvmOverloads constructor(
    val type: String,
    val displayName: String? = null,
    val raw: Int = 0,
    val value: String = "0",
) : JsonObject2() {
    companion object {
        const val TYPE_PLACEHOLDER: String = "placeholder"
        const val TYPE_FOLLOWERS: String = "follower"
        const val TYPE_FOLLOWERS_FEDIVERSE: String = "fediverseFollowers"
        const val TYPE_FOLLOWING: String = "follow"
        const val TYPE_ARTICLES: String = "articles"
        const val TYPE_CONTRIBUTORS: String = "contributors"
        const val TYPE_VIDEOS: String = "videos"
        const val TYPE_FAVORITE: String = "favorite"
        const val TYPE_MAGAZINE_COUNT = "magazineCount"
        /**
         * The wire string here is packageCount, not a storyboard-named value.
         */
        const val TYPE_STORYBOARD_COUNT: String = "packageCount"
    }
}
