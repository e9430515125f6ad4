/*
 * View type 0 list item: a title, an optional action name and an action that does nothing by
 * default.
 */
package flipboard.gui.section

class MenuActionItem(
    val title: String?,
    val actionName: String? = null,
    val doAction: () -> Unit = {},
) : ViewTypedItem(0)
