package flipboard.model.flapresponse

import flipboard.json.JsonObject2
import flipboard.model.FeedSectionLink

/**
 * The users blocked on one service; each is a profile link (user id, name, avatar, service). A
 * response without items lists nobody.
 */
class BlockedUsersResponse(
        val items: List<FeedSectionLink> = emptyList()
) : JsonObject2()
