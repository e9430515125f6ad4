/*
 * Whether a board subsection link is filtered or a source.
 */
package app.board

enum class SubsectionLinkType {
    filtered, source
}
