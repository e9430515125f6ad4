/*
 * Lists the overflow actions and ties each to its handler; a menu holds one option per action and
 * calls its action with the comment, or with null.
 */
package commentary

import com.flipboard.data.models.Commentary

/** The actions of a comment's overflow menu. */
enum class OverflowOptionType {
    REMOVE,
    COPY,
    BLOCK,
    MUTE,
    REPORT,
}

/**
 * One entry of a comment's overflow menu: its [type] names it, [action] runs it on the comment
 * (null for the item's caption).
 */
class OverflowMenuOption(
    val type: OverflowOptionType,
    val action: (Commentary?) -> Unit,
)
