/*
 * Base type for search list rows, each fixing an integer view type.
 */
package flipboard.gui.search

sealed class SearchListItem(val type: Int)
