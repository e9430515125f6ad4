/*
 * Screen states. Idle and Done extend BaseState, while Loading and Error extend UiState directly.
 * Each instance holds a Compose state that starts at InitialDisplay.
 */
package customfeed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

sealed class UiState {
    open class BaseState : UiState()

    object Idle : BaseState()

    object Done : BaseState()

    data object Loading : UiState() {
        override fun toString(): String = "Loading"
    }

    data class Error(val message: String) : UiState()

    /**
     * Idle, Done and Loading are singletons, so each of them has one state holder shared by all
     * its users.
     */
    val state: MutableState<FeedLoadState> = mutableStateOf(FeedLoadState.InitialDisplay)
}
