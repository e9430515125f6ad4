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
}
