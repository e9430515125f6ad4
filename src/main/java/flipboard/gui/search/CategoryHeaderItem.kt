/*
 * Search list item holding a category and a title; it passes 4 to SearchListItem.
 */
package flipboard.gui.search

class CategoryHeaderItem(val category: String, val title: String) : SearchListItem(4)
