/*
 * Sealed base that gives list items an integer view type: ImageCardItem passes 1 and
 * MenuActionItem passes 0.
 */
package flipboard.gui.section

sealed class ViewTypedItem(val viewType: Int)
