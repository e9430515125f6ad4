package flipboard.gui

/**
 * Represents a menu option with an icon, name, and action.
 * @property optionNameResId The resource ID of the string that defines the menu option text.
 * @property optionIconResId The resource ID of the drawable that defines the menu option icon.
 * @property optionAction The action to be performed when the menu option is selected.
 */
internal class MenuOption(
    val optionNameResId: Int,
    val optionIconResId: Int,
    val optionAction: () -> Unit
)
