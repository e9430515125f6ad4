/*
 * Gson model of a user whose avatarUrls map defaults to empty; the companion names the 48x48 key
 * and 48 pixel size.
 */
package flipboard.jira.model

import kotlin.collections.emptyMap
import flipboard.json.JsonObject2

class User(
        val accountId: String,
        val displayName: String,
        val avatarUrls: Map<String, String> = emptyMap()
) : JsonObject2() {

    companion object {
        const val AVATAR_URL_KEY_48x48 = "48x48"
        const val AVATAR_SIZE_PX = 48
    }
}
