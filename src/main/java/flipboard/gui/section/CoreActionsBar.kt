package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import ui.ComposeContent

/**
 * Android view that hosts a Compose UI; AbstractComposeView calls Content when it composes, and
 * Content reads the properties below.
 */
class CoreActionsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AbstractComposeView(context, attrs, defStyle) {

    /**
     * Plain var, not Compose state, so reassigning it alone does not trigger recomposition; it is
     * picked up the next time Content runs. When null, null is passed as onClick.
     */
    var onCoreActionClick: ((ActionType, Boolean, Boolean) -> Unit)? = null

    /**
     * val with a delegate means the holder is never replaced here; recomposition only follows
     * changes that SocialActionStates itself exposes as observable state.
     */
    val coreActionStates by mutableStateOf(SocialActionStates())

    /**
     * Backed by mutableStateOf, so setting it recomposes Content; it is passed on as compact.
     */
    var centerAllActions by mutableStateOf(false)

    /**
     * Also state-backed, so changing it recomposes Content.
     */
    var backgroundAlwaysDark by mutableStateOf(false)

    @Composable
    override fun Content() {
        ComposeContent {
            CoreActionsBar(
                coreActionStates = coreActionStates,
                compact = centerAllActions,
                backgroundAlwaysDark = backgroundAlwaysDark,
                onClick = onCoreActionClick
            )
        }
    }
}
