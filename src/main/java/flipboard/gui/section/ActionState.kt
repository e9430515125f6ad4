package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Used for storing our UI state for an action.
 */
class ActionState {
    /**
     * Each field is observable state, so assigning it causes readers of that field to recompose.
     */
    var count by mutableStateOf(0)
    var highlighted by mutableStateOf(false)
    var enabled by mutableStateOf(true)
    var visible by mutableStateOf(true)
    var active by mutableStateOf(false)

    /** Whether the count is shown next to the icon (a zero count may still be hidden). */
    var showCount by mutableStateOf(true)

    /**
     * The action works another way than usual for this item (a like on an item of a federated
     * service): a tap reports it like a tap on a disabled button.
     */
    var isAlternate by mutableStateOf(false)

    var isActive: Boolean
        get() = active
        @JvmName("setIsActive")
        set(value) {
            active = value
        }

    var isEnabled: Boolean
        get() = enabled
        @JvmName("setIsEnabled")
        set(value) {
            enabled = value
        }
}
