/*
 * Search list item holding a category, title, moreResult text, social flag and optional service.
 */
package flipboard.gui.search

class MoreResultsItem(
    val category: String,
    val title: String,
    val moreResult: String,
    val isSocialResult: Boolean,
    val service: String? = null
) : SearchListItem(3)
