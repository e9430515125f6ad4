/*
 * Gson model holding only an id, shared by several issue fields.
 */
package flipboard.jira.model

import flipboard.json.JsonObject2

class Field(
        val id: String
) : JsonObject2()
