/*
 * Board customization reply, holding topic groups and their subsections.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonObject2

class CustomizeBoardResponse(val groups: List<TopicGroup>) : JsonObject2()
