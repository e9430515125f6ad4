/*
 * Maps a board filter from its wire form, where the operator and function are names, to the app's
 * model. Nested expressions are converted recursively.
 */
package com.flipboard.networking.flap.response

import app.board.BoardFilter
import app.board.FilterFunction
import app.board.FilterOperator
import kotlinx.serialization.Serializable

/**
 * A board's filter as the server sends and takes it: the operator and function by name, and
 * either nested expressions or a function with its arguments.
 */
@Serializable
data class BoardFilterResponse(
    val type: String,
    val expressions: List<BoardFilterResponse>? = null,
    val function: String? = null,
    val arguments: List<String>? = null,
) {
    /** The filter as the app models it; null when the operator or function name is unknown. */
    fun toBoardFilter(): BoardFilter? {
        // The name must match an enum entry exactly, case included.
        val operator = FilterOperator.entries.find { it.name == type } ?: return null
        // The return inside map leaves toBoardFilter itself, so one unknown name anywhere in the
        // tree makes the whole filter null. Null expressions stay null.
        val nested = expressions?.map { it.toBoardFilter() ?: return null }
        // A null function stays null, while an unknown function name makes the whole result null.
        val filterFunction = function?.let { name -> FilterFunction.entries.find { it.name == name } ?: return null }
        return BoardFilter(operator, nested, filterFunction, arguments)
    }
}
