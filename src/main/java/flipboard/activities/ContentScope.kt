/*
 * Enumerates content scopes, from top level down to item commentary.
 */
package flipboard.activities

enum class ContentScope {
    TOP,
    ALL_SECTIONS,
    SECTION,
    ITEM,
    ITEM_COMMENTARY;
}
