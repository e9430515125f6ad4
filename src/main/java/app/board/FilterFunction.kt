/*
 * The one function a leaf BoardFilter may name: sections.
 */
package app.board

enum class FilterFunction {
    sections,
}
