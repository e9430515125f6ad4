/*
 * Holds one user-comms item as plain data; isValid checks that its fields fit its type. A non-null
 * accept action must be valid, every type but slide-up-sheet EDU needs a title, and each type
 * limits its display style.
 */
package flipboard.model

import flipboard.gui.Popover

data class UserCommsItem(
    val id: String,
    val type: UserCommsType,
    val title: String?,
    val description: String?,
    val displayStyleType: UserCommsDisplayType?,
    val acceptButtonTitle: String?,
    val closeButtonTitle: String?,
    val acceptButtonAction: UserCommsAction?,
    val pages: List<UserCommsPage>?,
    val duration: Int = 0,
    val orientation: Popover.Orientation = Popover.Orientation.VERTICAL
) {
    /**
     * Any invalid non-null accept action fails first, whatever the type, so a titled tooltip still
     * fails.
     */
    fun isValid(): Boolean {
        if (acceptButtonAction != null && !acceptButtonAction.isValid()) return false
        when (type) {
            UserCommsType.EDU -> {
                // A slide-up sheet passes with no title or action required.
                if (displayStyleType == UserCommsDisplayType.SLIDE_UP_SHEET) return true
                if (displayStyleType != UserCommsDisplayType.FULL_SCREEN || title.isNullOrEmpty()) return false
                // A full-screen EDU item needs a valid accept action
                if (acceptButtonAction == null || !acceptButtonAction.isValid()) return false
            }
            UserCommsType.DIALOG -> if (title.isNullOrEmpty()) return false
            UserCommsType.TOOLTIP -> {
                if (title.isNullOrEmpty()) return false
                // A null style passes, so a titled tooltip with no style is valid.
                if (displayStyleType != null && displayStyleType != UserCommsDisplayType.HINT) return false
            }
            UserCommsType.DIRECT_RESPONSE -> {
                // Unlike tooltips, a null style fails here.
                if (displayStyleType != UserCommsDisplayType.TOAST && displayStyleType != UserCommsDisplayType.SNACKBAR) return false
                if (title.isNullOrEmpty()) return false
            }
        }
        return true
    }
}
