/*
 * Holds one section menu button's settings: action, content description, icons, selectable and
 * long-press flags, and count display; selectedIconResId defaults to iconResId.
 */
package flipboard.gui.section

import androidx.annotation.DrawableRes

class SectionMenuItem(
        val buttonType: ActionType,
        val contentDescriptionResId: Int,
        @DrawableRes
        val iconResId: Int,
        val selectable: Boolean = false,
        @DrawableRes
        val selectedIconResId: Int = iconResId,
        val tintSelectedIcon: Boolean = true,
        val countDisplay: CountDisplay = CountDisplay.INVISIBLE_IF_ZERO,
        val longPressable: Boolean = false
) {
    enum class CountDisplay {
        ALWAYS_GONE,
        INVISIBLE_IF_ZERO
    }
}
