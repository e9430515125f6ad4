package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Used for storing our UI states for social actions.
 */
class SocialActionStates(
    val likeState: ActionState = ActionState(),
    val commentState: ActionState = ActionState(),
    val flipState: ActionState = ActionState(),
    val shareState: ActionState = ActionState(),
    val externalRepostState: ActionState = ActionState(),
    val mastodonBoostState: ActionState = ActionState()
) {
    /**
     * Changing the mode recomposes readers; it starts as the Flipboard service type.
     */
    var mode by mutableStateOf(ServiceType.FLIPBOARD)

    /** Which buttons the bar shows: the service type, under the name the detail screen uses. */
    var style: ServiceType
        get() = mode
        set(value) {
            mode = value
        }

    val like: ActionState
        get() = likeState
    val comment: ActionState
        get() = commentState
    val flip: ActionState
        get() = flipState
    val share: ActionState
        get() = shareState
}
