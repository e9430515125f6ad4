package com.flipboard.networking.flap.response

import app.board.BoardFilter
import app.board.FilterFunction
import app.board.FilterOperator
import kotlinx.serialization.Serializable

/**
 * A board's filter as the server sends it: an operator over either nested expressions or a
 * function with its arguments; operator and function by name.
 */
@Serializable
data class BoardFilterResponse(
    val type: String,
    val expressions: List<BoardFilterResponse>? = null,
    val function: String? = null,
    val arguments: List<String>? = null,
) {
    /** The filter, or null when the operator or function is not one the app knows. */
    fun toBoardFilter(): BoardFilter? {
        val operator = FilterOperator.entries.find { it.name == type } ?: return null
        val filterFunction = function?.let { name -> FilterFunction.entries.find { it.name == name } ?: return null }
        return BoardFilter(
            type = operator,
            expressions = expressions?.map { it.toBoardFilter() ?: return null },
            function = filterFunction,
            arguments = arguments,
        )
    }
}
