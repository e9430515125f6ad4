/*
 * View type 1 list item for an image card. It holds text, optional image sources, a placeholder, a
 * rounding flag, an open callback and an optional action icon with its action.
 */
package flipboard.gui.section

import com.flipboard.data.models.ValidImage

import flipboard.model.Image

class ImageCardItem(
    val title: String?,
    val description: String?,
    val service: String? = null,
    val image: Image? = null,
    val validImage: ValidImage? = null,
    val placeholderResId: Int,
    val clipRound: Boolean,
    val openItem: () -> Unit,
    val actionIconResId: Int = 0,
    val actionIconTintColorResId: Int = 0,
    val doAction: (() -> Unit)? = null,
) : ViewTypedItem(1)
