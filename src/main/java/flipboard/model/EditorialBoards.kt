/*
 * Stores the constructor's optional TopicInfo list in a read-only boards property.
 */
package flipboard.model

import flipboard.json.JsonObject2

class EditorialBoards(boards: List<TopicInfo>?): JsonObject2() {
    val boards: List<TopicInfo>? = boards
}
