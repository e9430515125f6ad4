/*
 * Whether a filter source came from an ANY (Inclusive) or NONE (Exclusive) expression.
 */
package customfeed

enum class FilterType {
    Inclusive,
    Exclusive,
}
