package flipboard.gui.section

import androidx.annotation.DrawableRes

/**
 * A tappable row in the action list, always bound by the item view holder (view type 1).
 */
class ActionItem(
    val actionName: String,
    val actionDescription: String?,
    @DrawableRes
    val actionIconResId: Int,
    val doAction: () -> Unit
) : ViewTypedItem(1) // 1 is the list item view type
