/*
 * How a BoardFilter combines its parts: AND, ANY or NONE.
 */
package app.board

enum class FilterOperator {
    AND, ANY, NONE
}
