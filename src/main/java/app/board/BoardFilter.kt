/*
 * Describes a board filter as a tree. Leaf nodes carry a function with arguments, and inner nodes
 * carry child expressions. toJsonElement converts the whole tree to a BoardFilterResponse and then
 * encodes it as JSON.
 */
package app.board

import com.flipboard.networking.flap.response.BoardFilterResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

data class BoardFilter(
    val type: FilterOperator,
    val expressions: List<BoardFilter>? = null,
    val function: FilterFunction? = null,
    val arguments: List<String>? = null
) {
    fun toJsonElement(): JsonElement =
        Json.encodeToJsonElement(toBoardFilterResponse())

    companion object {
        fun withFunction(
            type: FilterOperator,
            function: FilterFunction,
            arguments: List<String>
        ) = BoardFilter(type, function = function, arguments = arguments)

        fun withExpressions(
            type: FilterOperator,
            expressions: List<BoardFilter>
        ) = BoardFilter(type, expressions = expressions)
    }

    /**
     * Recurses through expressions and writes enums by name. For example, withFunction(ANY,
     * sections, [a]) yields type "ANY", function "sections" and arguments [a].
     */
    private fun toBoardFilterResponse(): BoardFilterResponse =
        BoardFilterResponse(
            type = type.name,
            expressions = expressions?.map { it.toBoardFilterResponse() },
            function = function?.name,
            arguments = arguments
        )
}
